package com.lanvebex.catrgn.i18n.spi;

import java.io.Serializable;

/**
 * Stand-in for the host's string resource provider, found by the host through META-INF/services:
 * names the bundle that resolves the keys it accepts.
 */
public interface I18nResource extends Serializable {

    String getName();

    boolean accept(String key);
}
