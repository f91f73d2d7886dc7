// Stand-in for the GPU driver's EGL extensions (a device), beside ShadowEGL14Device: keeps the
// presentation time set for a window surface's next buffer.
package device;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EGLExt.class)
public class ShadowEGLExtDevice {
    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay dpy, EGLSurface surface, long time) {
        long[] counts = ShadowEGL14Device.window(surface);
        if (counts == null) {
            return false;
        }
        counts[1] = time;
        return true;
    }
}
