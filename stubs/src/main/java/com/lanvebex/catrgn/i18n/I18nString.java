package com.lanvebex.catrgn.i18n;

/**
 * Stand-in for the host's translatable string bound to one string resource.
 */
public class I18nString implements NlsString {
    private final String key;
    private final String resourceName;

    public I18nString(String key, String resourceName) {
        this.key = key;
        this.resourceName = resourceName;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getResourceName() {
        return resourceName;
    }
}
