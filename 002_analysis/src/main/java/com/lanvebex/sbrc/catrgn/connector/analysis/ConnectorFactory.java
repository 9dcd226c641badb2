/*
 * Reports a fixed prefix and one dependency name, and builds a new Connector on each create call;
 * it keeps no state.
 */
package com.lanvebex.sbrc.catrgn.connector.analysis;

import com.lanvebex.catrgn.connector.interfaces.IRGNConnector;

import java.util.Collections;
import java.util.Set;

/**
 * {@link ConnectorFactory} implementation to build the {@link Connector} instances.
 */
public class ConnectorFactory implements com.lanvebex.catrgn.connector.providers.ConnectorFactory {

   @Override
   public String getPrefix() {
      return "PLM";
   }

   @Override
   public Set<String> getDependencies() {
      // The singleton set is immutable, so callers cannot add to it.
      return Collections.singleton("com.lanvebex.catrgn.connector.plm.PLMConnector");
   }

   @Override
   public IRGNConnector create() {
      return new Connector();
   }
}
