package com.lanvebex.catrgn.report.datamodel;

import com.lanvebex.catrgn.connector.interfaces.IRGNConnector;
import com.lanvebex.catrgn.i18n.NlsString;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's report method: what a report type offers, and the connector that
 * answers it.
 */
public class Method {
    public record Parameter(String name, NlsString label, Type type, int cardinality) {
    }

    private final String name;
    private final NlsString label;
    private final NlsString help;
    private final NlsString category;
    private final int cardinality;
    private final Type returnType;
    private final IRGNConnector connector;
    private final List<Parameter> parameters = new ArrayList<>();

    public Method(String name, NlsString label, NlsString help, NlsString category, int cardinality, Type returnType, IRGNConnector connector) {
        this.name = name;
        this.label = label;
        this.help = help;
        this.category = category;
        this.cardinality = cardinality;
        this.returnType = returnType;
        this.connector = connector;
    }

    public String getName() {
        return name;
    }

    public NlsString getLabel() {
        return label;
    }

    public NlsString getHelp() {
        return help;
    }

    public NlsString getCategory() {
        return category;
    }

    public int getCardinality() {
        return cardinality;
    }

    public Type getReturnType() {
        return returnType;
    }

    public IRGNConnector getConnector() {
        return connector;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }
}
