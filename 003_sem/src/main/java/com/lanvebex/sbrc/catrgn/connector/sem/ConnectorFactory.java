/*
 * Implements the provider factory interface, so each create call builds a fresh Connector and the
 * factory reports one dependency and its prefix.
 */
package com.lanvebex.sbrc.catrgn.connector.sem;

import com.lanvebex.catrgn.connector.interfaces.IRGNConnector;

import java.util.Collections;
import java.util.Set;

public class ConnectorFactory implements com.lanvebex.catrgn.connector.providers.ConnectorFactory {
	
	@Override
	public IRGNConnector create() {
		return new Connector();
	}

	@Override
	public Set<String> getDependencies() {
		// A one-element set: the single dependency is named by its fully qualified class name.
		return Collections.singleton("com.lanvebex.catrgn.connector.plm.PLMConnector");
	}
	
	@Override
	public String getPrefix() {
		return "PLM";
	}
}
