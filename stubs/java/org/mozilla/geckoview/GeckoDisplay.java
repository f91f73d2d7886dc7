// Stand-in for GeckoView (a host, not served by the registries): keeps the surface it is given.
// Nothing is rendered, so capturePixels has no pixels to give.
package org.mozilla.geckoview;

import android.graphics.Bitmap;
import android.view.Surface;

public class GeckoDisplay {
    public SurfaceInfo surfaceInfo;

    public static class SurfaceInfo {
        public final Surface surface;
        public final int width;
        public final int height;

        SurfaceInfo(Surface surface, int width, int height) {
            this.surface = surface;
            this.width = width;
            this.height = height;
        }

        public static class Builder {
            private final Surface surface;
            private int width;
            private int height;

            public Builder(Surface surface) {
                this.surface = surface;
            }

            public Builder size(int width, int height) {
                this.width = width;
                this.height = height;
                return this;
            }

            public SurfaceInfo build() {
                return new SurfaceInfo(surface, width, height);
            }
        }
    }

    public void surfaceChanged(SurfaceInfo info) {
        surfaceInfo = info;
    }

    public void surfaceDestroyed() {
        surfaceInfo = null;
    }

    public GeckoResult<Bitmap> capturePixels() {
        return GeckoResult.fromException(new IllegalStateException("no browser engine renders here"));
    }
}
