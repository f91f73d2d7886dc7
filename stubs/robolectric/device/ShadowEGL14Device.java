// Stand-in for the GPU driver's EGL (a device, not in this project), set for every Robolectric
// sandbox in robolectric.properties. Robolectric's own EGL14 shadow leaves EGL_NO_* null and makes
// no context; this one keeps plain EGL objects: a display, configs, contexts and window surfaces
// (none for a released Surface), the context current on each thread, and per window the buffers
// swapped and the presentation time of the last one; a buffer swapped onto a codec's input surface
// reaches that codec (ShadowMediaCodecDevice). Nothing is drawn.
package device;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(EGL14.class)
public class ShadowEGL14Device {
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final ThreadLocal<EGLContext> current = new ThreadLocal<>();
    /** Live contexts and surfaces by handle; a surface maps to its window. */
    static final Map<Long, Object> live = new ConcurrentHashMap<>();
    static final Map<Object, long[]> windows = new ConcurrentHashMap<>();
    private static EGLDisplay display;

    private static <T> T make(Class<T> type, long handle) {
        return ReflectionHelpers.callConstructor(type, ClassParameter.from(long.class, handle));
    }

    @Implementation
    protected static void __staticInitializer__() {
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_CONTEXT", make(EGLContext.class, 0));
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_DISPLAY", make(EGLDisplay.class, 0));
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_SURFACE", make(EGLSurface.class, 0));
    }

    /** Live contexts and window surfaces, over every display. */
    public static int liveObjects() {
        return live.size();
    }

    /** Buffers swapped onto a window's surfaces. */
    public static long swaps(Object window) {
        long[] counts = windows.get(window);
        return counts == null ? 0 : counts[0];
    }

    /** Presentation time, in nanoseconds, of the last buffer set for a window. */
    public static long presentationTime(Object window) {
        long[] counts = windows.get(window);
        return counts == null ? -1 : counts[1];
    }

    @Implementation
    protected static synchronized EGLDisplay eglGetDisplay(int displayId) {
        if (displayId != EGL14.EGL_DEFAULT_DISPLAY) {
            return EGL14.EGL_NO_DISPLAY;
        }
        if (display == null) {
            display = make(EGLDisplay.class, nextHandle.getAndIncrement());
        }
        return display;
    }

    @Implementation
    protected static boolean eglInitialize(EGLDisplay dpy, int[] major, int majorOffset, int[] minor, int minorOffset) {
        if (dpy == null || dpy.getNativeHandle() == 0) {
            return false;
        }
        major[majorOffset] = 1;
        minor[minorOffset] = 5;
        return true;
    }

    @Implementation
    protected static boolean eglChooseConfig(EGLDisplay dpy, int[] attribs, int attribsOffset, EGLConfig[] configs,
                                             int configsOffset, int configSize, int[] numConfig, int numConfigOffset) {
        if (configSize < 1) {
            return false;
        }
        configs[configsOffset] = make(EGLConfig.class, nextHandle.getAndIncrement());
        numConfig[numConfigOffset] = 1;
        return true;
    }

    @Implementation
    protected static EGLContext eglCreateContext(EGLDisplay dpy, EGLConfig config, EGLContext share, int[] attribs, int offset) {
        if (config == null) {
            return EGL14.EGL_NO_CONTEXT;
        }
        EGLContext context = make(EGLContext.class, nextHandle.getAndIncrement());
        live.put(context.getNativeHandle(), context);
        return context;
    }

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay dpy, EGLConfig config, Object win, int[] attribs, int offset) {
        if (win == null || (win instanceof Surface && !((Surface) win).isValid())) {
            return EGL14.EGL_NO_SURFACE;
        }
        EGLSurface surface = make(EGLSurface.class, nextHandle.getAndIncrement());
        live.put(surface.getNativeHandle(), win);
        windows.putIfAbsent(win, new long[] {0, -1});
        return surface;
    }

    @Implementation
    protected static boolean eglMakeCurrent(EGLDisplay dpy, EGLSurface draw, EGLSurface read, EGLContext context) {
        current.set(context);
        return true;
    }

    @Implementation
    protected static EGLContext eglGetCurrentContext() {
        EGLContext context = current.get();
        return context == null ? EGL14.EGL_NO_CONTEXT : context;
    }

    static long[] window(EGLSurface surface) {
        Object win = surface == null ? null : live.get(surface.getNativeHandle());
        return win == null ? null : windows.get(win);
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay dpy, EGLSurface surface) {
        long[] counts = window(surface);
        if (counts == null) {
            return false;
        }
        counts[0]++;
        ShadowMediaCodecDevice.swapped(live.get(surface.getNativeHandle()), counts[0], counts[1]);
        return true;
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay dpy, EGLSurface surface) {
        return live.remove(surface.getNativeHandle()) != null;
    }

    @Implementation
    protected static boolean eglDestroyContext(EGLDisplay dpy, EGLContext context) {
        return live.remove(context.getNativeHandle()) != null;
    }

    @Implementation
    protected static boolean eglTerminate(EGLDisplay dpy) {
        return dpy != null && dpy.getNativeHandle() != 0;
    }
}
