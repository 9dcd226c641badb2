package com.lanvebex.catrgn.report.datamodel;

import com.lanvebex.catrgn.connector.interfaces.IRGNConnector;
import com.lanvebex.catrgn.i18n.NlsString;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's report type: its name, label, connector and methods.
 */
public class Type {
    private final String name;
    private final NlsString label;
    private final IRGNConnector connector;
    private final List<Method> methods = new ArrayList<>();

    public Type(String name, NlsString label, IRGNConnector connector) {
        this.name = name;
        this.label = label;
        this.connector = connector;
    }

    public String getName() {
        return name;
    }

    public NlsString getLabel() {
        return label;
    }

    public IRGNConnector getConnector() {
        return connector;
    }

    public List<Method> getMethods() {
        return methods;
    }
}
