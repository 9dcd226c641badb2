package com.lanvebex.catrgn.i18n;

/**
 * Stand-in for the host's translatable string: a key of a named string resource.
 */
public interface NlsString {

    String getKey();

    String getResourceName();
}
