package com.lanvebex.catrgn.connector.providers;

import com.lanvebex.catrgn.connector.interfaces.IRGNConnector;

import java.util.Set;

/**
 * Stand-in for the host's connector provider, found by the host through META-INF/services.
 */
public interface ConnectorFactory {

    /** The prefix of the connector's PLM input types. */
    String getPrefix();

    /** Class names that the host must have loaded before it creates the connector. */
    Set<String> getDependencies();

    IRGNConnector create();
}
