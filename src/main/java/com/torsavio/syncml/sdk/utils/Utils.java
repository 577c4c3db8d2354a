/*
 * Static helper that rebuilds a server base URL after a redirect from its Location header.
 */
package com.torsavio.syncml.sdk.utils;

import java.net.URI;

/**
 * Helpers of the SDK's network clients.
 */
public class Utils {

    /**
     * Derives a server's new base URL from a redirect: the scheme, host and port of the Location
     * (resolved against the original URL when relative) with the path of the original base URL.
     * For example "http://a:1/base" and "http://b:2/base/wsg/x" give "http://b:2/base".
     */
    public static String extractServerUrl(String origUrl, String location) {
        URI orig = URI.create(origUrl);
        // resolve keeps an absolute Location as it is and joins a relative one to the original
        // URL.
        URI moved = orig.resolve(location);
        // Only the original path is kept, so the Location's own path and query are dropped; an
        // opaque URI with no path contributes nothing.
        String path = orig.getRawPath() == null ? "" : orig.getRawPath();
        return moved.getScheme() + "://" + moved.getRawAuthority() + path;
    }
}
