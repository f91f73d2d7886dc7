// Stand-in for GeckoView (a host, not served by the registries): nothing is rendered into the
// surface it is given, so capturePixels has no pixels to give.
package org.mozilla.geckoview;

import android.graphics.Bitmap;
import android.view.Surface;

public class GeckoDisplay {
    public static class SurfaceInfo {
        public static class Builder {
            public Builder(Surface surface) {
            }

            public Builder size(int width, int height) {
                return this;
            }

            public SurfaceInfo build() {
                return new SurfaceInfo();
            }
        }
    }

    public void surfaceChanged(SurfaceInfo info) {
    }

    public void surfaceDestroyed() {
    }

    public GeckoResult<Bitmap> capturePixels() {
        return GeckoResult.fromException(new IllegalStateException("no browser engine renders here"));
    }
}
