// Stand-in for GeckoView (a host, not served by the registries): keeps the external XR context.
package org.mozilla.geckoview;

public class GeckoVRManager {
    private static long externalContext;

    public static synchronized void setExternalContext(long context) {
        externalContext = context;
    }

    public static synchronized long getExternalContext() {
        return externalContext;
    }
}
