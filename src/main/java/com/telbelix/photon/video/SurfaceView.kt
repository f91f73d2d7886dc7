/*
 * Wraps a platform SurfaceView in a View; when that View reports a surface and its size, logs the
 * size and passes the surface on to the caller's OnReadyCallback. close only logs.
 */
package com.telbelix.photon.video

import android.app.Activity
import android.util.Log
import android.view.Surface

class SurfaceView(activity: Activity, onSurfaceReady: OnReadyCallback) {
    interface OnReadyCallback {
        fun onReady(surface: Surface)
    }

    protected val TAG: String = "[PV] [SV]"

    var view: View;

    init {
        view = View(android.view.SurfaceView(activity)) { surface: Surface, width: Int, height: Int ->
            Log.i(TAG, "onSurfaceReady " + width.toString() + " " + height.toString())
            onSurfaceReady.onReady(surface)
        }
    }

    fun close() {
        Log.i(TAG, "close()");
    }
}
