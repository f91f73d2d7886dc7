/*
 * Thin wrapper that passes Surface objects and Long native handles to and from the native library,
 * which is loaded once when the class is first initialized; nativeCallback is an overridable
 * no-op.
 */
package com.telbelix.photon.video

import android.view.Surface

open class NativeSurfaceUtil {
    companion object {
        init {
            System.loadLibrary("photon-native-video")
        }
    }

    open fun nativeCallback(){}

    fun nativeFromSurface(s: Surface): Long {
        return nativeFromSurfaceJNI(s);
    }

    fun nativeToSurface(w: Long): Surface {
        return nativeToSurfaceJNI(w);
    }

    fun releaseNativeWindow(w: Long) {
        releaseNativeWindowJNI(w)
    }

    private external fun nativeFromSurfaceJNI(s: Surface): Long
    private external fun nativeToSurfaceJNI(w: Long): Surface
    private external fun releaseNativeWindowJNI(w: Long)
}
