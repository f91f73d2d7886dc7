// Stand-in for GeckoView (a host, not served by the registries): only what GeckoWebView uses.
package org.mozilla.geckoview;

public enum AllowOrDeny {
    ALLOW,
    DENY
}
