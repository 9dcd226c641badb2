/*
 * Runs the analysis connector end to end: each test builds a ReportHost over a sample store, opens
 * the object "study-1" and walks the data model by calling methods by name through call, item and
 * each. Tests that need other data first copy the sample store once under the temporary directory
 * with store(), editing one file by text replacement, then build a fresh host over the copy.
 * Images come back as ImageObject and are read as SVG text, which the assertions search for
 * titles, axis labels, tick values and path data.
 */
package com.lanvebex.sbrc.catrgn.connector.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.catrgn.connector.interfaces.IRGNConnector.ConnectorException;
import com.lanvebex.catrgn.connector.interfaces.UniObject;
import com.lanvebex.catrgn.host.ReportHost;
import com.lanvebex.catrgn.report.adapter.mediaobject.ImageObject;
import com.lanvebex.catrgn.report.datamodel.Method;
import com.lanvebex.catrgn.report.datamodel.Type;
import com.lanvebex.catrgn.richText.html.TextHTML;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The study jobs, run through the analysis connector as the host joins it, on the sample store
 * and on copies of it edited for a branch.
 */
class AnalysisConnectorTest {
    /**
     * Relative to the working directory, so the tests expect to run from a module folder that sits
     * beside stubs.
     */
    static final Path SAMPLE = Path.of("../stubs/store");

    @TempDir
    Path temp;

    /**
     * Builds a new host on each call; the images folder it is given lies under the test's
     * temporary directory.
     */
    ReportHost host(Path store) throws Exception {
        return new ReportHost(store.toString(), temp.resolve("images").toFile());
    }

    UniObject study(Path store) throws Exception {
        return host(store).open("study-1");
    }

    /**
     * Takes the first method of the object's type whose name matches and invokes it; a name the
     * type lacks fails the test with an AssertionError instead of returning null.
     */
    static Object call(UniObject object, String name) throws ConnectorException {
        for (Method method : object.getType().getMethods()) {
            if (method.getName().equals(name))
                return object.invoke(method);
        }
        throw new AssertionError(object.getType().getName() + " has no method " + name);
    }

    static UniObject item(UniObject object, String name, int index) throws ConnectorException {
        // Casts both the result and its element, so name must be a method returning a list of
        // UniObject and index must lie within that list.
        return (UniObject) ((List<?>) call(object, name)).get(index);
    }

    /**
     * Calls name on every element, turning images into their SVG text and anything else into a
     * String; a null value stays null, and a value of another class fails with ClassCastException.
     */
    static List<String> each(UniObject object, String list, String name) throws ConnectorException {
        List<String> values = new ArrayList<>();
        for (Object item : (List<?>) call(object, list)) {
            Object value = call((UniObject) item, name);
            values.add(value instanceof ImageObject ? svg(value) : (String) value);
        }
        return values;
    }

    static String svg(Object image) {
        // Decodes the image bytes as UTF-8 so the SVG can be searched as text.
        return new String(((ImageObject) image).getData().getBytes(), StandardCharsets.UTF_8);
    }

    static String line(String svg, String color) {
        // The leading greedy (?s).* makes this pick the last unfilled path drawn in that stroke
        // colour and return its d attribute; if no such path exists, replaceAll leaves the SVG
        // unchanged and the whole text comes back.
        return svg.replaceAll("(?s).*<path fill=\"none\" d=\"([^\"]*)\" stroke=\"" + color + "\".*", "$1");
    }

    /** A copy of the sample store, each pair of texts replaced in the named file. */
    Path store(String file, String... replacements) throws IOException {
        // Only the first call in a test copies the sample; later calls reuse the copy, so edits
        // from several calls add up.
        Path copy = temp.resolve("store");
        if (!Files.exists(copy)) {
            // Files.walk yields the root and each folder before its contents, so Files.copy
            // creates every folder, empty, before its files are copied into it.
            try (Stream<Path> walk = Files.walk(SAMPLE)) {
                for (Path path : (Iterable<Path>) walk::iterator)
                    Files.copy(path, copy.resolve(SAMPLE.relativize(path).toString()));
            }
        }
        Path edited = copy.resolve(file);
        // A missing file is edited as empty text.
        String text = Files.exists(edited) ? Files.readString(edited) : "";
        for (int i = 0; i < replacements.length; i += 2) {
            // Each searched text must be present, so a sample change that removes it fails here
            // instead of leaving the file unedited.
            assertTrue(text.contains(replacements[i]), replacements[i]);
            // Replaces every occurrence, not only the first.
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Files.writeString(edited, text);
        return copy;
    }

    @Test
    void theHostLoadsTheConnectorThroughItsRegistration() throws Exception {
        ReportHost host = host(SAMPLE);
        // The store registers a single connector, and the opened study is served by that same
        // instance.
        assertEquals(1, host.getConnectors().size());
        UniObject study = host.open("study-1");
        assertEquals("SystemBehaviorStudySimulation", study.getType().getName());
        assertSame(host.getConnectors().get(0), study.getConnector());
        assertInstanceOf(Connector.class, study.getConnector());
    }

    @Test
    void everyLabelOfTheDataModelResolves() throws Exception {
        ReportHost host = host(SAMPLE);
        int methods = 0;
        // Type labels may be null and are skipped; every method label, help text and category is
        // resolved through the host.
        for (Type type : host.getTypes().getTypes()) {
            if (type.getLabel() != null)
                host.label(type.getLabel());
            for (Method method : type.getMethods()) {
                host.label(method.getLabel());
                host.label(method.getHelp());
                assertEquals("Study features", host.label(method.getCategory()));
                methods++;
            }
        }
        // The count spans all types, so adding or removing an annotated method changes it.
        assertEquals(32, methods);
        Method results = host.open("study-1").getType().getMethods().stream().filter(m -> m.getName().equals("getAssessmentsResultsFromStudy")).findFirst().get();
        assertEquals("All results", host.label(results.getLabel()));
        assertEquals(2, results.getCardinality());
        assertEquals("Results", results.getReturnType().getName());
    }

    @Test
    void study() throws Exception {
        UniObject study = study(SAMPLE);
        // Descriptions come back as TextHTML rather than String.
        assertEquals("Braking of the car from 100 km/h", ((TextHTML) call(study, "getStudyDescription")).getText());
        assertEquals("Braking study template", ((TextHTML) call(study, "getStudyTemplateDescription")).getText());
        assertEquals("Vehicle.Brake", call(study, "getStudyTemplateBaseClassFullPath"));
        UniObject template = (UniObject) call(study, "getStudyAssessmentTemplateBasedOn");
        assertEquals("Brake_Template", call(template, "getAssessmentTemplateName"));
        assertEquals("Vehicle.Brake.Disc", call(template, "getAssessmentTemplateBaseClassFullPath"));
    }

    @Test
    void aStudyNotBasedOnATemplateNamesItsClassAndModel() throws Exception {
        // Turns isBasedOnTemplate off in study.json; the template object still exists, but has no
        // name, and its class path reads "Vehicle.Brake_Template" instead of the template's own
        // "Vehicle.Brake.Disc".
        UniObject template = (UniObject) call(study(store("study/study.json", "\"isBasedOnTemplate\": true", "\"isBasedOnTemplate\": false")), "getStudyAssessmentTemplateBasedOn");
        assertEquals("Vehicle.Brake_Template", call(template, "getAssessmentTemplateBaseClassFullPath"));
        assertNull(call(template, "getAssessmentTemplateName"));
    }

    @Test
    void aTemplateMissingFromTheModel() throws Exception {
        // Switches to the cockpit view and renames the model to one with no template, so
        // getStudyAssessmentTemplateBasedOn returns null instead of failing.
        UniObject study = study(store("study/study.json", "\"viewId\": \"advancedView\"", "\"viewId\": \"cockpit-main\"", "\"modelName\": \"Brake_Template\"", "\"modelName\": \"Missing_Template\""));
        assertNull(call(study, "getStudyAssessmentTemplateBasedOn"));
        // the cockpit shows the study template's windows alone
        assertEquals(List.of("Overview"), each(item(study, "getAssessmentsFromStudy", 0), "getAssessmentPlots", "GetAssessmentPlotTitle"));
    }

    @Test
    void aFailedReadIsNotKept() throws Exception {
        // Dropping the quotes around one key makes the Eco template's JSON unreadable.
        UniObject study = study(store("study/behavior/Lib/Brake/Eco_Template/assessmentTemplate.json", "\"baseClassFullPath\"", "baseClassFullPath"));
        assertThrows(ConnectorException.class, () -> call(study, "getAssessmentsFromStudy"));
        // The second call throws as well, so the failed read from the first call was not stored as
        // a result.
        assertThrows(ConnectorException.class, () -> call(study, "getAssessmentsFromStudy"));
    }

    @Test
    void assessments() throws Exception {
        UniObject study = study(SAMPLE);
        // Both assessments in order; index 0 is "Full load" and index 1 is "Heat", which the later
        // tests rely on.
        assertEquals(List.of("Full load", "Heat"), each(study, "getAssessmentsFromStudy", "getAssessmentName"));
        UniObject load = item(study, "getAssessmentsFromStudy", 0);
        assertEquals("Full load, dry road", ((TextHTML) call(load, "getAssessmentDescription")).getText());
        assertEquals(List.of("Car.body", "Car.brake"), each(load, "getAssessmentModifiers", "getParameterComponent"));
        assertEquals(List.of("mass", "gain"), each(load, "getAssessmentModifiers", "getParameterName"));
        // Modifier values come back as text exactly as shown, "1900" and "0.8".
        assertEquals(List.of("1900", "0.8"), each(load, "getAssessmentModifiers", "getParameterValue"));
        assertEquals(List.of("Start time", "Stop time", "Tolerance", "Number of intervals", "Integrator"), each(load, "getAssessmentExperimentSetup", "getParameter2Name"));
        // Times carry " s", the tolerance is printed in exponent form with three decimals, and the
        // number of intervals has no unit.
        assertEquals(List.of("0 s", "10 s", "1.000e-04", "500", "Dassl"), each(load, "getAssessmentExperimentSetup", "getParameter2Value"));
    }

    @Test
    void anExperimentSetupWithAnIntervalLength() throws Exception {
        UniObject heat = item(study(SAMPLE), "getAssessmentsFromStudy", 1);
        // When Heat gives an interval length, the fourth entry is "Interval length" in seconds,
        // "0.00200 s", in place of the number of intervals.
        assertEquals(List.of("0 s", "10 s", "1.000e-06", "0.00200 s", "Cvode - variable order"), each(heat, "getAssessmentExperimentSetup", "getParameter2Value"));
        assertEquals("Interval length", each(heat, "getAssessmentExperimentSetup", "getParameter2Name").get(3));
    }

    @Test
    void results() throws Exception {
        UniObject study = study(SAMPLE);
        // The Heat run comes first, then the two Load runs; the assessment name is taken from each
        // run, not from its alias.
        assertEquals(List.of("Assessment_Heat", "First run", "Second run"), each(study, "getAssessmentsResultsFromStudy", "GetResultsAlias"));
        assertEquals(List.of("Assessment_Heat", "Assessment_Load", "Assessment_Load"), each(study, "getAssessmentsResultsFromStudy", "getAssessmentNameFromResults"));
        UniObject load = item(study, "getAssessmentsFromStudy", 0);
        // getAssessmentResults returns a status string, not a result object.
        assertEquals("Simulation up-to-date", call(load, "getAssessmentResults"));
        UniObject last = (UniObject) call(load, "getAssessmentLastResults");
        assertEquals("Second run", call(last, "GetResultsAlias"));
        assertEquals("Simulation up-to-date", call(last, "getResultsValue"));
        // Only the runs of Load are listed, in order, the last being the one
        // getAssessmentLastResults returns.
        assertEquals(List.of("First run", "Second run"), each(load, "getAssessmentAllResults", "GetResultsAlias"));
    }

    @Test
    void resultsThatDoNotMatchTheAssessmentAreNotUpToDate() throws Exception {
        UniObject heat = item(study(SAMPLE), "getAssessmentsFromStudy", 1);
        assertEquals("Simulation NOT up-to-date", call(heat, "getAssessmentResults"));
        // a run named without a timestamp is the last run of its assessment
        assertEquals("Assessment_Heat", call((UniObject) call(heat, "getAssessmentLastResults"), "getAssessmentNameFromResults"));
    }

    @Test
    void aRunNamedWithoutItsAssessment() throws Exception {
        // Renames the Heat archive in plm.json so its name no longer contains the assessment name.
        UniObject study = study(store("plm.json", "Brake_Assessment_Heat.zip", "Brake_Heat.zip"));
        UniObject heat = item(study, "getAssessmentsFromStudy", 1);
        // With no run matching Heat, the status is not up-to-date, last results and diagram are
        // null, and the plot still exists but draws "No data".
        assertEquals("Simulation NOT up-to-date", call(heat, "getAssessmentResults"));
        assertNull(call(heat, "getAssessmentLastResults"));
        assertNull(call(heat, "getAssessmentDiagram"));
        assertTrue(svg(call(item(heat, "getAssessmentPlots", 0), "GetAssessmentPlotImage")).contains("No data"));
        // the run belongs to no assessment, so it has no plots
        assertEquals("Brake_Heat", call(item(study, "getAssessmentsResultsFromStudy", 2), "getAssessmentNameFromResults"));
        assertEquals(List.of(), call(item(study, "getAssessmentsResultsFromStudy", 2), "getResultsPlots"));
    }

    @Test
    void diagrams() throws Exception {
        UniObject study = study(SAMPLE);
        // The diagram of Load marks its last run, Assessment_Load_2.
        assertTrue(svg(call(item(study, "getAssessmentsFromStudy", 0), "getAssessmentDiagram")).contains(">Assessment_Load_2<"));
        assertEquals(List.of(">Assessment_Heat<", ">Assessment_Load_1<", ">Assessment_Load_2<"),
            each(study, "getAssessmentsResultsFromStudy", "getResultsDiagram").stream().map(s -> s.replaceAll("(?s).*(>Assessment_\\w+<).*", "$1")).toList());
    }

    @Test
    void plotsInTheAdvancedView() throws Exception {
        UniObject load = item(study(SAMPLE), "getAssessmentsFromStudy", 0);
        // Titles follow the order of the view; the third plot has no title.
        assertEquals(Arrays.asList("Load speed", "Overview", null, "Pedal force"), each(load, "getAssessmentPlots", "GetAssessmentPlotTitle"));
        List<String> images = new ArrayList<>();
        for (Object plot : (List<?>) call(load, "getAssessmentPlots")) {
            Object image = call((UniObject) plot, "GetAssessmentPlotImage");
            // A plot without an image gives null, kept in place so the indexes match the titles.
            images.add(image == null ? null : svg(image));
        }
        assertNull(images.get(2));
        String overview = images.get(1);
        // a vertical container: line chart with a secondary axis on the left, columns on the right
        assertTrue(overview.contains("<g transform=\"translate(600.0,0)\">"));
        assertTrue(overview.contains("Velocity (km/h)"));
        assertTrue(overview.contains("Temperature (°C)"));
        assertTrue(overview.contains("Time : 5.0 (s)"));
        assertTrue(overview.contains("pattern id=\"lightstripe-8e44ad-45-"));
        // a horizontal container: a line chart above a table
        assertTrue(images.get(3).contains("<g transform=\"translate(0,350.0)\">"));
        // A table is not drawn; a text saying so stands in its place.
        assertTrue(images.get(3).contains("Tables are not supported"));
    }

    @Test
    void plotsOfARunUseItsOwnData() throws Exception {
        UniObject study = study(SAMPLE);
        // The same plot index drawn from two different runs, so any difference comes from each
        // run's own data.
        String first = svg(call(item(item(study, "getAssessmentsResultsFromStudy", 1), "getResultsPlots", 1), "GetAssessmentPlotImage"));
        String last = svg(call(item(item(study, "getAssessmentsResultsFromStudy", 2), "getResultsPlots", 1), "GetAssessmentPlotImage"));
        // 27.8 m/s and 26.41 m/s at the start, shown in km/h
        assertTrue(first.contains("<tspan>103</tspan>"), first);
        assertTrue(last.contains("<tspan>98</tspan>"), last);
        // 300 K to 448 K, shown in degrees Celsius
        assertTrue(first.contains("<tspan>22</tspan>") && first.contains("<tspan>179</tspan>"));
        // a run without results.csv has no data to plot
        assertTrue(svg(call(item(item(study, "getAssessmentsResultsFromStudy", 0), "getResultsPlots", 0), "GetAssessmentPlotImage")).contains("No data"));
    }

    @Test
    void aSeriesAgainstAnotherAbscissaStartsWhereItsAxisStarts() throws Exception {
        // Adds car.speed with yAxis "abscissa" to the template, so the pedal force plot, index 3,
        // is drawn against the speed instead of the time.
        Path store = store("study/behavior/Lib/Brake/Brake_Template/assessmentTemplate.json",
            "\"pedal.force\": {", "\"car.speed\": {\"magnitude\": \"Velocity\", \"seriesOptions\": {\"yAxis\": \"abscissa\"}}, \"pedal.force\": {");
        String force = svg(call(item(item(study(store), "getAssessmentsFromStudy", 0), "getAssessmentPlots", 3), "GetAssessmentPlotImage"));
        assertTrue(force.contains("() - car.speed</tspan>"));
        // the speed falls over time, so the line is drawn from right to left, and no point lies left of the axis
        String line = force.replaceAll("(?s).*<path fill=\"none\" d=\"([^\"]*)\" stroke=\"#e67e22\".*", "$1");
        // Collects the x value after each M or L command of the orange path; the smallest must
        // equal 45.0 within 0.01, so no point falls left of where the axis starts.
        Matcher x = Pattern.compile("[ML] ([-0-9.E]+) ").matcher(line);
        double left = Double.MAX_VALUE;
        while (x.find())
            left = Math.min(left, Double.parseDouble(x.group(1)));
        assertEquals(45.0, left, 0.01);
    }

    @Test
    void anAxisWithAMagnitudeButNoUnitIsInItsMksUnit() throws Exception {
        // Sets the velocity unit in study.json to null; the axis label then falls back to m/s.
        UniObject load = item(study(store("study/study.json", "{\"unit\": \"m/s\", \"magnitude\": \"Velocity\"}", "{\"unit\": null, \"magnitude\": \"Velocity\"}")), "getAssessmentsFromStudy", 0);
        assertTrue(svg(call(item(load, "getAssessmentPlots", 0), "GetAssessmentPlotImage")).contains("speed [m/s]"));
    }

    @Test
    void aSecondarySeriesOfAChartWithoutUnitsIsOnThePrimaryScale() throws Exception {
        String primary = svg(call(item(item(study(SAMPLE), "getAssessmentsFromStudy", 0), "getAssessmentPlots", 3), "GetAssessmentPlotImage"));
        // Moves the orange series to the secondary axis; identical path data before and after
        // shows the secondary series kept the primary scale.
        Path store = store("study/behavior/Lib/Brake/Brake_Template/assessmentTemplate.json", "\"yAxis\": \"primaryYAxis\", \"color\": \"#e67e22\"", "\"yAxis\": \"secondaryYAxis\", \"color\": \"#e67e22\"");
        String secondary = svg(call(item(item(study(store), "getAssessmentsFromStudy", 0), "getAssessmentPlots", 3), "GetAssessmentPlotImage"));
        assertEquals(line(primary, "#e67e22"), line(secondary, "#e67e22"));
    }

    @Test
    void aRunOfASingleRowIsDrawn() throws Exception {
        // Called with no replacements only to create the copy, which rewrites the file unchanged.
        Path store = store("study/Assessment_Load_2/results.csv");
        // Keeps the first two lines of the sample CSV, leaving a single row of data.
        Files.writeString(store.resolve("study/Assessment_Load_2/results.csv"), String.join("\n", Files.readAllLines(SAMPLE.resolve("study/Assessment_Load_2/results.csv")).subList(0, 2)));
        for (String image : each(item(study(store), "getAssessmentsFromStudy", 0), "getAssessmentPlots", "GetAssessmentPlotImage")) {
            // A null image is allowed; a drawn one must not contain NaN anywhere in its text.
            assertTrue(image == null || !image.contains("NaN"));
        }
    }

    @Test
    void plotsInACockpitView() throws Exception {
        // In the cockpit view only Overview and Pedal force are listed, against four plots in the
        // advanced view.
        UniObject load = item(study(store("study/study.json", "\"viewId\": \"advancedView\"", "\"viewId\": \"cockpit-main\"")), "getAssessmentsFromStudy", 0);
        assertEquals(List.of("Overview", "Pedal force"), each(load, "getAssessmentPlots", "GetAssessmentPlotTitle"));
    }

    @Test
    void assessmentTemplates() throws Exception {
        UniObject study = study(SAMPLE);
        // The study lists both templates, Brake_Template then Eco_Template.
        assertEquals(List.of("Brake_Template", "Eco_Template"), each(study, "getAssessmentTemplatesFromStudy", "getAssessmentTemplateName"));
        assertEquals(List.of("Vehicle.Brake.Disc", "Vehicle.Brake.Regen"), each(study, "getAssessmentTemplatesFromStudy", "getAssessmentTemplateBaseClassFullPath"));
        UniObject eco = item(study, "getAssessmentTemplatesFromStudy", 1);
        assertEquals("Energy recovery", ((TextHTML) call(eco, "getAssessmentTemplateDescription")).getText());
        assertEquals(List.of("Car.regen"), each(eco, "getAssessmentTemplateModifiers", "getParameterComponent"));
        assertEquals(List.of("0.3"), each(eco, "getAssessmentTemplateModifiers", "getParameterValue"));
    }

    @Test
    void eachReportReadsItsOwnStudy() throws Exception {
        // Adds a second study to plm.json, with its scenarios category and a study.json document
        // read from study2.json, joined by two connections placed before the existing ones.
        store("plm.json", "\"objects\": {", "\"objects\": {\n"
            + "\"study-2\": {\"type\": \"SystemBehaviorStudySimulation\", \"name\": \"Second study\"},\n"
            + "\"study-2-scenarios\": {\"type\": \"dsc_Scenario_Category_Ref\", \"attributes\": {\"PLMEntity.V_Name\": \"Scenarios\"}},\n"
            + "\"study-2-json\": {\"type\": \"dsc_Simulation_Document\", \"attributes\": {\"PLMEntity.V_Name\": \"study.json\"}, \"file\": \"study2.json\"},",
            "\"connections\": [", "\"connections\": [\n"
            + "{\"from\": \"study-2\", \"rel\": \"SIMObjSimulationCategoryInstance\", \"to\": \"study-2-scenarios\"},\n"
            + "{\"from\": \"study-2-scenarios\", \"rel\": \"SIMObjSimulationRepInstanceGeneric\", \"to\": \"study-2-json\"},");
        // The description is stored with plus signs between its words, as the replaced text shows,
        // and the report prints it with spaces.
        Files.writeString(temp.resolve("store/study2.json"), Files.readString(SAMPLE.resolve("study/study.json")).replace("Braking+of+the+car", "Second+study"));
        ReportHost host = host(temp.resolve("store"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both reports go to one stream in order, so where each description lands shows which
        // study it came from.
        host.report("study-1", new PrintStream(out, true, StandardCharsets.UTF_8));
        host.report("study-2", new PrintStream(out, true, StandardCharsets.UTF_8));
        String report = out.toString(StandardCharsets.UTF_8);
        int second = report.indexOf("SystemBehaviorStudySimulation Second study (study-2)");
        // Study-1's description must come before the header of study-2 and study-2's after it, so
        // each report read its own study.json.
        assertTrue(report.indexOf("  Study description: Braking of the car from 100 km/h") < second);
        assertTrue(report.indexOf("  Study description: Second study from 100 km/h") > second);
    }
}
