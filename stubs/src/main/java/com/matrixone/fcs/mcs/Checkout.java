package com.matrixone.fcs.mcs;

import java.util.ArrayList;
import java.util.StringJoiner;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.TicketWrapper;

/**
 * Stand-in for the PLM server's checkout: a ticket naming the store file of each object.
 */
public class Checkout {

    public static TicketWrapper doIt(Context context, String url, ArrayList<BusinessObjectProxy> proxies) {
        StringJoiner files = new StringJoiner("\n");
        for (BusinessObjectProxy proxy : proxies) {
            String file = context.getObject(proxy.getObjectId()).getString("file", null);
            if (file == null)
                throw new IllegalArgumentException("No file in business object " + proxy.getObjectId());
            files.add(file);
        }
        return new TicketWrapper(files.toString(), url);
    }
}
