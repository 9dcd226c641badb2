package com.lanvebex.catrgn.connector.interfaces;

import com.lanvebex.catrgn.report.datamodel.Method;
import com.lanvebex.catrgn.report.datamodel.Type;

/**
 * Stand-in for the host's report object: an object of a report type whose methods the host calls.
 */
public interface UniObject {

    String getId();

    Type getType();

    IRGNConnector getConnector();

    Object invoke(Method method, Object... params) throws IRGNConnector.ConnectorException;
}
