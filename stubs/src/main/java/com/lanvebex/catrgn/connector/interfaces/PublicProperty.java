package com.lanvebex.catrgn.connector.interfaces;

/**
 * Stand-in for the host's public connector property; the connectors expose none.
 */
public interface PublicProperty {
}
