/*
 * Runs the SEM connector end to end on the sample store under ../stubs/store. A new ReportHost is
 * built before each test, objects such as "sem-behavior" are opened, and the data model is walked
 * by calling methods by name through call, item and each. Results are plain values, lists of
 * objects, TextHTML or ImageObject, and data that is absent shows as null or as an empty list,
 * depending on the method. One test edits a copy of the store so that a result points at no
 * scenario. The last test checks that two reports written to one stream each read their own
 * simulation.
 */
package com.lanvebex.sbrc.catrgn.connector.sem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.catrgn.connector.interfaces.IRGNConnector.ConnectorException;
import com.lanvebex.catrgn.connector.interfaces.UniObject;
import com.lanvebex.catrgn.host.ReportHost;
import com.lanvebex.catrgn.report.adapter.mediaobject.ImageObject;
import com.lanvebex.catrgn.report.datamodel.Method;
import com.lanvebex.catrgn.report.datamodel.Type;
import com.lanvebex.catrgn.richText.html.TextHTML;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The simulation jobs, run through the SEM connector as the host joins it, on the sample store.
 */
class SemConnectorTest {
    @TempDir
    Path temp;

    /**
     * Replaced before each test, and once more inside aResultOfNoParsedScenarioIsLeftOut to point
     * at an edited copy.
     */
    ReportHost host;

    @BeforeEach
    void startHost() throws Exception {
        // The store path is relative to the working directory; images go to the test's temporary
        // folder.
        host = new ReportHost("../stubs/store", temp.toFile());
    }

    /**
     * Takes the first method whose name matches on the object's type; a name the type lacks fails
     * the test with an AssertionError.
     */
    static Object call(UniObject object, String name) throws ConnectorException {
        for (Method method : object.getType().getMethods()) {
            if (method.getName().equals(name))
                return object.invoke(method);
        }
        throw new AssertionError(object.getType().getName() + " has no method " + name);
    }

    static UniObject item(UniObject object, String name, int index) throws ConnectorException {
        return (UniObject) ((List<?>) call(object, name)).get(index);
    }

    /**
     * Values are kept as returned, so nulls, numbers and images stay as they are.
     */
    static List<Object> each(UniObject object, String list, String name) throws ConnectorException {
        List<Object> values = new ArrayList<>();
        for (Object item : (List<?>) call(object, list))
            values.add(call((UniObject) item, name));
        return values;
    }

    /**
     * Opens sem-behavior anew on each call and takes the scenario at that index: 0 is Emergency
     * braking, 1 is Coasting.
     */
    UniObject scenario(int index) throws ConnectorException {
        return item(host.open("sem-behavior"), "getScenarios", index);
    }

    @Test
    void theHostLoadsTheConnectorThroughItsRegistration() throws Exception {
        assertEquals(1, host.getConnectors().size());
        assertInstanceOf(Connector.class, host.getConnectors().get(0));
        int methods = 0;
        for (Type type : host.getTypes().getTypes()) {
            if (type.getLabel() != null)
                host.label(type.getLabel());
            for (Method method : type.getMethods()) {
                host.label(method.getLabel());
                host.label(method.getHelp());
                assertEquals("Simulation features", host.label(method.getCategory()));
                methods++;
            }
        }
        // The count spans all types, and every method falls in the category "Simulation features".
        assertEquals(34, methods);
        Method scenarios = host.open("sem-logical").getType().getMethods().stream().filter(m -> m.getName().equals("getLogicalScenarios")).findFirst().get();
        assertEquals("Scenarios", host.label(scenarios.getLabel()));
        // The return type's own label resolves as well.
        assertEquals("Scenario", host.label(scenarios.getReturnType().getLabel()));
    }

    @Test
    void scenariosAndModelOfEachSimulationType() throws Exception {
        UniObject behavior = host.open("sem-behavior");
        assertEquals("SystemBehaviorLibSimulation", behavior.getType().getName());
        assertEquals("Car.Brake", call(behavior, "getModel"));
        assertEquals(List.of("Emergency braking", "Coasting"), each(behavior, "getScenarios", "getScenarioName"));
        // afterReportGeneration runs between the opens, as at the end of a report, before the next
        // simulation type is opened.
        host.getConnectors().get(0).afterReportGeneration();
        UniObject functional = host.open("sem-functional");
        assertEquals("BrakeFunction", call(functional, "getFunctionalModel"));
        assertEquals(List.of("Function nominal", "Function degraded"), each(functional, "getFunctionalScenarios", "getScenarioName"));
        host.getConnectors().get(0).afterReportGeneration();
        UniObject logical = host.open("sem-logical");
        assertEquals("BrakeLogic", call(logical, "getLogicalModel"));
        assertEquals(List.of("Logic nominal", "Logic degraded"), each(logical, "getLogicalScenarios", "getScenarioName"));
    }

    @Test
    void scenario() throws Exception {
        UniObject emergency = scenario(0);
        assertEquals("Full brake from 100 km/h", call(emergency, "getScenarioComment"));
        assertEquals("Car.Brake.Detailed", call(emergency, "getSimulatedModelName"));
        assertEquals("Brake: <b>detailed</b>, Tyre: simple", ((TextHTML) call(emergency, "getScenarioBehaviorSelection")).getText());
        assertEquals(List.of("startTime", "stopTime", "Use interval", "Interval size", "Interval numbers", "Algorythm", "Tolerance", "Fixed integrator step", "maximum run time"),
            each(emergency, "getScenarioParameters", "getParameterName"));
        // Values are text; the integrator keeps its quotes, "\"dassl\"".
        assertEquals(List.of("0", "10", "true", "0.01", "1000", "\"dassl\"", "0.0001", "0.001", "60"), each(emergency, "getScenarioParameters", "getParameterValue"));
    }

    @Test
    void aScenarioWithFewParameters() throws Exception {
        UniObject coasting = scenario(1);
        // useInterval false is left out
        assertEquals(List.of("startTime", "stopTime"), each(coasting, "getScenarioParameters", "getParameterName"));
        // Coasting names no simulated model and no behavior selection, and both come back null.
        assertNull(call(coasting, "getSimulatedModelName"));
        assertNull(call(coasting, "getScenarioBehaviorSelection"));
    }

    @Test
    void excitationsAndProbes() throws Exception {
        UniObject emergency = scenario(0);
        // the excitation and the probe without a description are left out
        assertEquals(List.of("Pedal step"), each(emergency, "getScenarioExcitations", "getExcitationName"));
        UniObject pedal = item(emergency, "getScenarioExcitations", 0);
        assertEquals("Pedal pressed at 1 s", call(pedal, "getExcitationDescription"));
        assertEquals(List.of("pedal.position", "pedal.time"), each(pedal, "getListOfInitVars", "getParameterName"));
        assertEquals(List.of("1", "1"), each(pedal, "getListOfInitVars", "getParameterValue"));
        assertEquals(List.of("Speed"), each(emergency, "getScenarioProbes", "getProbeName"));
        UniObject speed = item(emergency, "getScenarioProbes", 0);
        assertEquals("Vehicle speed", call(speed, "getProbeDescription"));
        assertEquals(List.of("car.speed", "car.position"), each(speed, "getListOfVarsToProbe", "getProbeVarName"));
        UniObject carSpeed = item(speed, "getListOfVarsToProbe", 0);
        // The first operator has a name but no parameter, the third a parameter "2" but no name;
        // the lists keep the nulls in place.
        assertEquals(Arrays.asList("max", "valueAt", null), each(carSpeed, "getProbeSignalOperators", "getSignalOperatorName"));
        assertEquals(Arrays.asList(null, "5", "2"), each(carSpeed, "getProbeSignalOperators", "getSignalOperatorParam"));
        // A variable without operators gives an empty list, not null.
        assertEquals(List.of(), call(item(speed, "getListOfVarsToProbe", 1), "getProbeSignalOperators"));
    }

    @Test
    void results() throws Exception {
        UniObject run = item(scenario(0), "getScenarioResults", 0);
        assertEquals("Emergency braking run", call(run, "getResultName"));
        // The log comes back as plain text.
        assertTrue(((String) call(run, "getDymolaLog")).contains("Integration terminated successfully at T = 10"));
        // the plot whose image is not in the archive is left out
        assertEquals(List.of("Speed"), each(run, "getPlots", "getPlotName"));
        ImageObject image = (ImageObject) call(item(run, "getPlots", 0), "getPlotImage");
        // The plot image is SVG data drawn with a polyline.
        assertTrue(new String(image.getData().getBytes(), StandardCharsets.UTF_8).contains("<polyline"));
        assertEquals(List.of("Speed"), each(run, "getProbeResults", "getProbeResultName"));
        UniObject probe = item(run, "getProbeResults", 0);
        assertEquals(List.of("max", "valueAt"), each(probe, "getListOfSignalOperatorValues", "getParameterName"));
        // One value per operator, as text: max gives "27.8", valueAt "11.8".
        assertEquals(List.of("27.8", "11.8"), each(probe, "getListOfSignalOperatorValues", "getParameterValue"));
    }

    @Test
    void aResultWithoutLogPlotsOrProbeResults() throws Exception {
        UniObject run = item(scenario(1), "getScenarioResults", 0);
        assertEquals("Coasting run", call(run, "getResultName"));
        // Coasting's run has no log, plots or probe results, and each comes back null rather than
        // as an empty list.
        assertNull(call(run, "getDymolaLog"));
        assertNull(call(run, "getPlots"));
        assertNull(call(run, "getProbeResults"));
    }

    @Test
    void aResultOfNoParsedScenarioIsLeftOut() throws Exception {
        // Copies the sample store by hand; the walk yields the root first, so the copy's folder
        // exists before anything is copied into it.
        Path sample = Path.of("../stubs/store"), store = temp.resolve("store");
        try (Stream<Path> walk = Files.walk(sample)) {
            for (Path path : (Iterable<Path>) walk::iterator)
                Files.copy(path, store.resolve(sample.relativize(path).toString()));
        }
        Path results = store.resolve("sem/behavior/results/Results.json");
        // Points the result of scenario sc-1 at sc-9, an id no scenario has.
        Files.writeString(results, Files.readString(results).replace("\"sc-1\"", "\"sc-9\""));
        host = new ReportHost(store.toString(), temp.toFile());
        // Emergency braking loses its run while Coasting keeps its own, so only the unmatched
        // result is dropped.
        assertEquals(List.of(), call(scenario(0), "getScenarioResults"));
        assertEquals(List.of("Coasting run"), each(scenario(1), "getScenarioResults", "getResultName"));
    }

    @Test
    void eachReportReadsItsOwnSimulation() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        host.report("sem-behavior", new PrintStream(out, true, StandardCharsets.UTF_8));
        host.report("sem-functional", new PrintStream(out, true, StandardCharsets.UTF_8));
        String report = out.toString(StandardCharsets.UTF_8);
        int second = report.indexOf("FunctionalSimulation Brake function (sem-functional)");
        // Report lines are indented by two spaces and end with a newline; each model line must
        // fall on its own side of the second report's header.
        assertTrue(report.indexOf("  Model: Car.Brake\n") < second);
        assertTrue(report.indexOf("  Model: BrakeFunction\n") > second, report);
    }
}
