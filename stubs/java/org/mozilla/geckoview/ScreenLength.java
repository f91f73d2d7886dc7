// Stand-in for GeckoView (a host, not served by the registries): a length; nothing scrolls here.
package org.mozilla.geckoview;

public class ScreenLength {
    public static ScreenLength fromPixels(double pixels) {
        return new ScreenLength();
    }
}
