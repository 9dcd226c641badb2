/*
 * Checks SbrcAbstractPLMConnector through a small subclass, PartConnector, whose annotations
 * declare one type, Part, and three methods. Before each test the connector is initialised and an
 * Assembly type is created by hand. Then fillTypes and fillMethodsOfType build the data model from
 * the annotations into one shared TypeStructure. The tests read back labels, cardinality,
 * parameters and return types, and check that invoke reaches the annotated Java method matching
 * the object's class. When no method or type matches, invoke fails with ConnectorException.
 */
package com.lanvebex.sbrc.catrgn.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.catrgn.connector.configuration.interfaces.TypeStructure;
import com.lanvebex.catrgn.connector.interfaces.IRGNConnector.ConnectorException;
import com.lanvebex.catrgn.connector.plm.services.EnoviaObject;
import com.lanvebex.catrgn.connector.utils.DataModelFactory;
import com.lanvebex.catrgn.i18n.I18nString;
import com.lanvebex.catrgn.i18n.NlsString;
import com.lanvebex.catrgn.pervasive.server.RequestNfo;
import com.lanvebex.catrgn.report.datamodel.Method;
import com.lanvebex.catrgn.report.datamodel.Type;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules every job rests on: the data model from the annotations, and the dispatch of calls.
 */
class SbrcAbstractPLMConnectorTest {

    /**
     * Connector under test: the constant TYPE_PART supplies the Part type, getParts hangs off
     * Assembly, and the two Part methods give one return type that exists and one, "Unknown", that
     * does not.
     */
    static class PartConnector extends SbrcAbstractPLMConnector {
        /**
         * The annotation sits on a constant, not a class, and it is what fillTypes reads to add
         * Part to the structure.
         */
        @RGNType(name = "Part", nlsKey = "ReportGeneration.Type.Part")
        protected static final String TYPE_PART = "Part";

        @Override
        public NlsString getNls(String key) {
            return new I18nString(key, "test");
        }

        @Override
        public void afterReportGeneration() {
        }

        @Override
        public List<String> getDefaultInputTypes() {
            return List.of("PLM.Assembly");
        }

        /**
         * Cardinality 2 and the depth parameter are read back unchanged by
         * dataModelComesFromTheAnnotations; the three parameter arrays are parallel, one entry per
         * parameter.
         */
        @RGNMethod(type = "Assembly", category = "ReportGeneration.Category.Parts", nlsKey = "ReportGeneration.Method.GetParts", cardinality = 2, returnType = TYPE_PART)
        @RGNParams(name = {"depth"}, type = {"Integer"}, nlsKey = {"ReportGeneration.Parameter.Depth"})
        public Object getParts(EnoviaObject assembly, Method m, Object... params) throws ConnectorException {
            // Returns one Part proxy wrapping the string "bolt", with the assembly as parent and
            // an id built from the assembly's id, so an assembly "a-1" gives "a-1/0".
            return List.of(new ProxyObject<String, EnoviaObject>(this, reqInfo, TYPE_PART, "bolt", assembly.getId() + "/0", assembly));
        }

        @RGNMethod(type = TYPE_PART, category = "ReportGeneration.Category.Parts", nlsKey = "ReportGeneration.Method.GetPartName", returnType = "String")
        public Object getPartName(ProxyObject<String, EnoviaObject> part, Method m, Object... params) {
            return part.getObject();
        }

        /**
         * Its return type "Unknown" is not a type in the data model, so filling the methods of
         * Part fails with ConnectorException.
         */
        @RGNMethod(type = TYPE_PART, category = "ReportGeneration.Category.Parts", nlsKey = "ReportGeneration.Method.GetPartOwner", returnType = "Unknown")
        public Object getPartOwner(ProxyObject<String, EnoviaObject> part, Method m, Object... params) {
            return null;
        }
    }

    private final RequestNfo reqInfo = new RequestNfo("en");
    private final PartConnector connector = new PartConnector();
    private final TypeStructure types = new TypeStructure();
    private Type assembly;

    @BeforeEach
    void buildDataModel() throws ConnectorException {
        // Initialised with null as first argument and the same request info later used to build
        // the types.
        connector.init(null, reqInfo);
        // Assembly is created before fillTypes runs, and the tests read Part at index 1 of the
        // structure.
        assembly = DataModelFactory.newType(reqInfo, "Assembly", null, types, connector, false);
        connector.fillTypes(reqInfo, types);
        // Only Assembly gets its methods filled here; doing the same for Part would fail because
        // of getPartOwner.
        connector.fillMethodsOfType(reqInfo, assembly);
    }

    @Test
    void dataModelComesFromTheAnnotations() {
        Type part = types.getTypes().get(1);
        assertEquals("Part", part.getName());
        // Labels and help use the nlsKey with ".Label" or ".Help" appended, while the category key
        // is kept exactly as written.
        assertEquals("ReportGeneration.Type.Part.Label", part.getLabel().getKey());
        Method getParts = assembly.getMethods().get(0);
        assertEquals(1, assembly.getMethods().size());
        assertEquals("getParts", getParts.getName());
        assertEquals("ReportGeneration.Method.GetParts.Label", getParts.getLabel().getKey());
        assertEquals("ReportGeneration.Method.GetParts.Help", getParts.getHelp().getKey());
        assertEquals("ReportGeneration.Category.Parts", getParts.getCategory().getKey());
        assertEquals(2, getParts.getCardinality());
        // The return type is the same Type object fillTypes created, found through the
        // annotation's returnType name.
        assertEquals(part, getParts.getReturnType());
        Method.Parameter depth = getParts.getParameters().get(0);
        assertEquals("depth", depth.name());
        assertEquals("ReportGeneration.Parameter.Depth.Label", depth.label().getKey());
        assertEquals("Integer", depth.type().getName());
        // a method whose return type is not in the data model cannot be added
        assertThrows(ConnectorException.class, () -> connector.fillMethodsOfType(reqInfo, part));
    }

    @Test
    void callsAreDispatchedByTheObjectClassOrASuperclass() throws ConnectorException {
        // The empty body makes an anonymous subclass, so the match for getParts(EnoviaObject, ...)
        // has to be found through the superclass.
        EnoviaObject object = new EnoviaObject("a-1", assembly) {
        };
        List<?> parts = (List<?>) object.invoke(assembly.getMethods().get(0));
        SbrcAbstractPLMConnector.ProxyObject<?, ?> bolt = (SbrcAbstractPLMConnector.ProxyObject<?, ?>) parts.get(0);
        assertEquals("a-1/0", bolt.getId());
        assertEquals("Part", bolt.getType().getName());
        // A Method built directly, not through fillMethodsOfType, still dispatches by its name on
        // the proxy.
        Method getPartName = DataModelFactory.newMethod(bolt.getType(), "getPartName", null, null, null, 0, 0, null, connector);
        assertEquals("bolt", bolt.invoke(getPartName));
    }

    @Test
    void aMethodThatIsNotDefinedFails() {
        EnoviaObject object = new EnoviaObject("a-1", assembly);
        // No annotated method is named getMass, so invoke puts that name into the exception
        // message.
        Method missing = DataModelFactory.newMethod(assembly, "getMass", null, null, null, 0, 0, null, connector);
        ConnectorException e = assertThrows(ConnectorException.class, () -> object.invoke(missing));
        assertTrue(e.getMessage().contains("getMass, the method is not defined"));
    }

    @Test
    void anUnknownTypeFails() throws ConnectorException {
        EnoviaObject object = new EnoviaObject("a-1", assembly);
        // ProxyObject is an inner class and needs an enclosing connector; a type name missing from
        // the data model, here "Gear", makes the constructor throw.
        assertThrows(ConnectorException.class, () -> connector.new ProxyObject<String, EnoviaObject>(connector, reqInfo, "Gear", "gear", "a-1/0", object));
        // a proxy whose call fails hands the failure on
        SbrcAbstractPLMConnector.ProxyObject<String, EnoviaObject> bolt = connector.new ProxyObject<>(connector, reqInfo, "Part", "bolt", "a-1/0", object);
        // getWeight is not among the annotated methods, so the call fails inside the proxy and
        // reaches the caller as a ConnectorException rather than a null result.
        assertThrows(ConnectorException.class, () -> bolt.invoke(DataModelFactory.newMethod(bolt.getType(), "getWeight", null, null, null, 0, 0, null, connector)));
    }
}
