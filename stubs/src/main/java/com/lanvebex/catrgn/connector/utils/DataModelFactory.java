package com.lanvebex.catrgn.connector.utils;

import com.lanvebex.catrgn.connector.configuration.interfaces.TypeStructure;
import com.lanvebex.catrgn.connector.interfaces.IRGNConnector;
import com.lanvebex.catrgn.i18n.NlsString;
import com.lanvebex.catrgn.pervasive.server.RequestNfo;
import com.lanvebex.catrgn.report.datamodel.Method;
import com.lanvebex.catrgn.report.datamodel.Type;

/**
 * Stand-in for the host's data model factory: adds types, methods and method parameters.
 */
public class DataModelFactory {

    /**
     * Adds the type to the structure and registers it under its name for
     * {@link DataModelServices#getPLMTypeNamed}.
     */
    public static Type newType(RequestNfo requestNfo, String name, NlsString label, TypeStructure typeStructure, IRGNConnector connector, boolean hidden) {
        Type type = new Type(name, label, connector);
        typeStructure.add(type);
        DataModelServices.TYPES.put(name, type);
        return type;
    }

    public static Method newMethod(Type type, String name, NlsString label, NlsString help, NlsString category, int order, int cardinality, Type returnType, IRGNConnector connector) {
        Method method = new Method(name, label, help, category, cardinality, returnType, connector);
        type.getMethods().add(method);
        return method;
    }

    public static void newMethodParameter(Method method, String name, NlsString label, Type type, int cardinality) {
        method.getParameters().add(new Method.Parameter(name, label, type, cardinality));
    }
}
