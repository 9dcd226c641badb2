package com.lanvebex.catrgn.connector.interfaces;

import com.lanvebex.catrgn.connector.configuration.interfaces.TypeStructure;
import com.lanvebex.catrgn.pervasive.server.RequestNfo;
import com.lanvebex.catrgn.report.datamodel.Method;
import com.lanvebex.catrgn.report.datamodel.Type;

import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the report generation host's connector interface: what the connectors implement
 * and what the host calls on them.
 */
public interface IRGNConnector {

    class ConnectorException extends Exception {
        private static final long serialVersionUID = 1L;

        public ConnectorException(String message) {
            super(message);
        }

        public ConnectorException(Throwable cause) {
            super(cause);
        }
    }

    String getLabel();

    Collection<PublicProperty> getPublicProperties(RequestNfo requestNfo);

    List<String> getDefaultInputTypes();

    Object doInvoke(UniObject object, Method method, Object... params) throws ConnectorException;

    void fillTypes(RequestNfo requestNfo, TypeStructure typeStructure) throws ConnectorException;

    void fillMethodsOfType(RequestNfo requestNfo, Type type) throws ConnectorException;

    void afterReportGeneration() throws ConnectorException;
}
