package com.lanvebex.catrgn.connector.plm;

import com.lanvebex.catrgn.connector.interfaces.IRGNConnector.ConnectorException;
import com.lanvebex.catrgn.connector.plm.services.EnoviaObject;
import com.lanvebex.catrgn.connector.utils.DataModelServices;
import com.lanvebex.catrgn.pervasive.server.RequestNfo;

import matrix.db.Context;

/**
 * Stand-in for the host's PLM connector: opens a store object by its physicalid as an
 * EnoviaObject of its PLM type.
 */
public class PLMConnector {
    private final Context context;
    private final RequestNfo reqInfo;

    public PLMConnector(Context context, RequestNfo reqInfo) {
        this.context = context;
        this.reqInfo = reqInfo;
    }

    public EnoviaObject open(String physicalId) throws ConnectorException {
        try {
            String type = context.getObject(physicalId).getString("type");
            return new EnoviaObject(physicalId, DataModelServices.getPLMTypeNamed(reqInfo, type));
        } catch (IllegalArgumentException e) {
            throw new ConnectorException(e);
        }
    }
}
