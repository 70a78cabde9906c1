/*
 * Classifies a URL for page access. A URL containing the /potati| marker is app content, one
 * starting with the proxy portal domain is the portal, and any other is unknown.
 */
package com.weldanor.potati.security.util.url;

import android.content.Context;

import com.weldanor.potati.security.manager.ProxyManager;

public class URLChecker {

    public static final int UNKNOWN = 2;
    public static final int AUTHORIZED = 1;
    public static final int FORBIDDEN = 0;
    public static final int CONTENT = -2;
    public static final int PORTAL= -1;

    // Implementation of a decision maker to allow or not access to a page.
    public static int run(Context context, String url) {
        if (URLSecureUtil.isPotatiUrl(url)) {
            return CONTENT;
        } else if (url.startsWith(ProxyManager.getPortalDomain())) {
            return PORTAL;
        } else {
            return UNKNOWN;
        }
    }

}
