package com.lanvebex.catrgn.connector.configuration.interfaces;

import com.lanvebex.catrgn.report.datamodel.Type;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's data model: the report types, in the order they were added.
 */
public class TypeStructure {
    private final List<Type> types = new ArrayList<>();

    public void add(Type type) {
        types.add(type);
    }

    public List<Type> getTypes() {
        return types;
    }
}
