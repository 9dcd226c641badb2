package com.lanvebex.catrgn.pervasive.server;

/**
 * Stand-in for the host's request information.
 */
public class RequestNfo {
    private final String language;

    public RequestNfo(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }
}
