package com.lanvebex.catrgn.connector.utils;

import com.lanvebex.catrgn.connector.interfaces.IRGNConnector.ConnectorException;
import com.lanvebex.catrgn.pervasive.server.RequestNfo;
import com.lanvebex.catrgn.report.datamodel.Type;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's data model lookups: the types registered by {@link DataModelFactory},
 * the PLM input types among them.
 */
public class DataModelServices {
    static final Map<String, Type> TYPES = new ConcurrentHashMap<>();

    public static Type getPLMTypeNamed(RequestNfo requestNfo, String name) throws ConnectorException {
        Type type = TYPES.get(name);
        if (type == null)
            throw new ConnectorException("Unknown type " + name);
        return type;
    }
}
