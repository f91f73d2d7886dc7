// Stand-in for GeckoView (a host, not served by the registries): an error code, with the codes
// GeckoWebView names.
package org.mozilla.geckoview;

/**
 * Numbers its error codes from 0 to 27 in order and keeps only a code. GeckoView's constants have
 * other values, and its errors also carry a category, so codes should be compared only by these
 * names.
 */
public class WebRequestError extends Exception {
    public static final int ERROR_UNKNOWN = 0;
    public static final int ERROR_CONTENT_CRASHED = 1;
    public static final int ERROR_OFFLINE = 2;
    public static final int ERROR_MALFORMED_URI = 3;
    public static final int ERROR_UNKNOWN_PROTOCOL = 4;
    public static final int ERROR_FILE_NOT_FOUND = 5;
    public static final int ERROR_FILE_ACCESS_DENIED = 6;
    public static final int ERROR_PROXY_CONNECTION_REFUSED = 7;
    public static final int ERROR_UNKNOWN_PROXY_HOST = 8;
    public static final int ERROR_SAFEBROWSING_MALWARE_URI = 9;
    public static final int ERROR_SAFEBROWSING_PHISHING_URI = 10;
    public static final int ERROR_SAFEBROWSING_UNWANTED_URI = 11;
    public static final int ERROR_SAFEBROWSING_HARMFUL_URI = 12;
    public static final int ERROR_HTTPS_ONLY = 13;
    public static final int ERROR_UNSAFE_CONTENT_TYPE = 14;
    public static final int ERROR_REDIRECT_LOOP = 15;
    public static final int ERROR_PORT_BLOCKED = 16;
    public static final int ERROR_DATA_URI_TOO_LONG = 17;
    public static final int ERROR_INVALID_CONTENT_ENCODING = 18;
    public static final int ERROR_CONNECTION_REFUSED = 19;
    public static final int ERROR_NET_INTERRUPT = 20;
    public static final int ERROR_NET_TIMEOUT = 21;
    public static final int ERROR_NET_RESET = 22;
    public static final int ERROR_SECURITY_SSL = 23;
    public static final int ERROR_SECURITY_BAD_CERT = 24;
    public static final int ERROR_UNKNOWN_HOST = 25;
    public static final int ERROR_CORRUPTED_CONTENT = 26;
    public static final int ERROR_UNKNOWN_SOCKET_TYPE = 27;

    public final int code;

    public WebRequestError(int code) {
        this.code = code;
    }
}
