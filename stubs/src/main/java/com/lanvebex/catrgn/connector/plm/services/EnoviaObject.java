package com.lanvebex.catrgn.connector.plm.services;

import com.lanvebex.catrgn.connector.interfaces.IRGNConnector;
import com.lanvebex.catrgn.connector.interfaces.UniObject;
import com.lanvebex.catrgn.report.datamodel.Method;
import com.lanvebex.catrgn.report.datamodel.Type;

/**
 * Stand-in for the host's PLM object: a store object of a PLM type. A call is handed to the
 * connector of the called method.
 */
public class EnoviaObject implements UniObject {
    private final String physicalId;
    private final Type type;

    public EnoviaObject(String physicalId, Type type) {
        this.physicalId = physicalId;
        this.type = type;
    }

    public String getPhysicalID() {
        return physicalId;
    }

    @Override
    public String getId() {
        return physicalId;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public IRGNConnector getConnector() {
        return type.getConnector();
    }

    @Override
    public Object invoke(Method method, Object... params) throws IRGNConnector.ConnectorException {
        return method.getConnector().doInvoke(this, method, params);
    }
}
