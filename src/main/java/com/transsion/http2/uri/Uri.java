/*
 * Thin wrapper over java.net.URI that parses once and exposes the host, the raw query and the URL
 * text.
 */
package com.transsion.http2.uri;

import java.net.URI;

/**
 * A parsed request URL.
 */
public class Uri {
    private final URI uri;

    private Uri(URI uri) {
        this.uri = uri;
    }

    public static Uri create(String url) {
        // Throws IllegalArgumentException when the text is not a valid URI.
        return new Uri(URI.create(url));
    }

    public String getHost() {
        return uri.getHost();
    }

    /**
     * The raw query, not decoded, or null when the URL has none.
     */
    public String getQuery() {
        return uri.getRawQuery();
    }

    public String toUrl() {
        return uri.toString();
    }
}
