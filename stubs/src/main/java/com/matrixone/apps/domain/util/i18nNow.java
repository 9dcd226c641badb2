package com.matrixone.apps.domain.util;

import java.util.Locale;

/**
 * Stand-in for the PLM server's locale lookup.
 */
public class i18nNow {

    public static Locale getLocale(String language) {
        return Locale.forLanguageTag(language);
    }
}
