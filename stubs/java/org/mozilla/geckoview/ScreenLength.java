// Stand-in for GeckoView (a host, not served by the registries): a length in pixels.
package org.mozilla.geckoview;

public class ScreenLength {
    public final double pixels;

    private ScreenLength(double pixels) {
        this.pixels = pixels;
    }

    public static ScreenLength fromPixels(double pixels) {
        return new ScreenLength(pixels);
    }
}
