/*
 * URL helpers: host extraction and the link test applied to copied text.
 */
package com.fentator.webmonitor_amz.utils;

import java.net.URI;

import co.com.fentator.commons.utils.NetworkUtils;

public class HttpUtils {
    private static String TAG = "HTTPUtils";

    public static String getHost(String urlStr) {
        // Returns null when parsing fails or the URI has no host.
        String host = null;
        try {
            URI uri = new URI(urlStr);
            host = uri.getHost();
        } catch (Exception e) {
        }
        return host;


    }

    public static boolean isValidUrl(String url) {
        if (!NetworkUtils.isValidHttpUrl(url)) return false;
        // In amz builds, a valid HTTP URL must also contain the literal substring tested here.
        if (UiHelper.isAmazonBuild()) {
            return url.contains("amazon");
        }
        return true;
    }


}
