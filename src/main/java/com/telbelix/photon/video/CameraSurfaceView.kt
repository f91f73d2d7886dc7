/*
 * Camera subclass that wraps a SurfaceView in View and registers the surface it reports as this
 * camera's output.
 */
package com.telbelix.photon.video

import android.app.Activity
import android.util.Log
import android.view.SurfaceView
import java.io.IOException

class CameraSurfaceView @Throws(IOException::class) constructor(activity: Activity, cameraId: String, expectedWidth: Int, expectedHeight: Int, fps: Int) : Camera(activity, cameraId, expectedWidth, expectedHeight, fps) {
    val preview = View(SurfaceView(activity)) { surface, width, height ->
        Log.i(TAG, "previewOnAvailable " + width + " " + height)
        // The surface is keyed by this object, so a later surface replaces and releases the
        // earlier one.
        addSurface(this@CameraSurfaceView, surface)
    }
}
