package com.lanvebex.catrgn.connector.plm;

import com.lanvebex.catrgn.connector.interfaces.IRGNConnector;
import com.lanvebex.catrgn.pervasive.server.RequestNfo;

import matrix.db.Context;

/**
 * Stand-in for the host's base class of PLM connectors: the host sets the PLM session and the
 * request before it calls the connector.
 */
public abstract class AbstractPLMConnector implements IRGNConnector {
    protected Context context;
    protected RequestNfo reqInfo;

    public void init(Context context, RequestNfo reqInfo) {
        this.context = context;
        this.reqInfo = reqInfo;
    }
}
