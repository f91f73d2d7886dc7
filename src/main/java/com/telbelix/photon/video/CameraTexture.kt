/*
 * Creates a GL texture and a SurfaceTexture the first time updatePreview runs, which happens
 * through the native callback object registered at construction. It then hands a Surface over that
 * texture to addSurface and fires onReady once. On every later call it latches the newest frame
 * into the texture, but only if the frame listener has flagged one since the last call. close
 * unregisters the callback before releasing the texture and removing the surface.
 */
package com.telbelix.photon.video

import android.app.Activity
import android.graphics.SurfaceTexture
import android.util.Log
import android.view.Surface
import java.io.IOException

class CameraTexture @Throws(IOException::class) constructor(
    activity : Activity,
    cameraId : String,
    expectedWidth : Int,
    expectedHeight : Int,
    fps : Int,
    private val onReady : Camera.OnReadyCallback
) : Camera(activity, cameraId, expectedWidth, expectedHeight, fps) {
    /**
     * Zero means not yet initialised. After the first updatePreview it holds the texture name
     * returned by GLUtil.createTextureObject.
     */
    var preview : Int = 0
    /**
     * Its nativeCallback override is what drives updatePreview, so the object is registered in
     * init before any frame can be expected.
     */
    val nativeCallback = object : NativeCallback() {
        override fun nativeCallback() {
            updatePreview()
        }
    }

    init {
        nativeCallback.registerNativeCallbackObjJNI()
    }

    private var surfaceTexture : SurfaceTexture? = null
    /**
     * Written by the frame-available listener and read in updatePreview, which need not run on the
     * same thread.
     */
    @Volatile
    private var newFrameAvailable : Boolean = false

    fun updatePreview() {
        if (preview == 0) {
            preview = GLUtil.createTextureObject(TAG)
            Log.d(TAG, "Init, preview: $preview, expected: ${expectedWidth}x${expectedHeight}")
            surfaceTexture = SurfaceTexture(preview).also {
                // Sets the producer-side frame size to the expected dimensions.
                it.setDefaultBufferSize(expectedWidth, expectedHeight)
                it.setOnFrameAvailableListener { newFrameAvailable = true }
            }
            addSurface(this, Surface(surfaceTexture))
            onReady.onReady(this)
        }
        // Several frames arriving between calls collapse into one updateTexImage, which latches
        // the most recent one. The flag is cleared first, so a frame arriving meanwhile is kept.
        if (newFrameAvailable) {
            surfaceTexture?.let {
                newFrameAvailable = false
                it.updateTexImage()
            }
        }
    }

    /**
     * The callback is unregistered first, then the SurfaceTexture is released and nulled, so a
     * late updatePreview finds surfaceTexture null and skips updateTexImage.
     */
    override fun close() {
        nativeCallback.unregisterNativeCallbackObjJNI()
        surfaceTexture?.release()
        surfaceTexture = null
        Log.i(TAG, "close(): output surfaceTexture released")
        removeSurface(this)
        super.close()
    }
}
