package com.telbelix.photon.video

import android.graphics.SurfaceTexture
import android.util.Log
import android.view.Surface

class TextureView(expectedWidth: Int, expectedHeight: Int) {

    // Protected logging tag, cannot be changed once constructed
    protected val TAG: String = "[PV] [TV]"

    var texID = 0
    var surfaceTexture: SurfaceTexture? = null
    var surface: Surface? = null

    val nativeCallback: NativeCallback = object : NativeCallback() {
        override fun nativeCallback() {
            updatePreview()
        }
    }
    /**
     * Set it when a new frame is available,
     * unset it when the texture is updated with the new frame data.
     */
    @Volatile
    private var newFrameAvailable = false

    init {
        // Register the callback through which native code triggers preview updates.
        nativeCallback.registerNativeCallbackObjJNI()

        // Get OpenGL texture ID from GLUtil.
        texID = GLUtil.createTextureObject(TAG)

        Log.d(TAG, "Init, preview: $texID")

        // Create a SurfaceTexture from the OpenGL ID.
        surfaceTexture = SurfaceTexture(texID)
        // Sets the size of the buffers a producer gets on this surface when it does not choose a
        // size itself.
        surfaceTexture!!.setDefaultBufferSize(expectedWidth, expectedHeight)
        // Only raises the flag. updateTexImage is left to updatePreview, which native code calls
        // through nativeCallback.
        surfaceTexture!!.setOnFrameAvailableListener { _ -> newFrameAvailable = true }

        // Create a surface that feeds the SurfaceTexture.
        surface = Surface(surfaceTexture)
    }

    /**
     * Updates the texture image only when a new frame is available.
     */
    fun updatePreview() {
        // Flag from SurfaceTexture.OnFrameAvailableListener.
        if (newFrameAvailable) {
            // Skip the update if the SurfaceTexture has already been released.
            surfaceTexture?.let {
                // Latches the newest queued frame into texID. The flag is cleared first, so a frame
                // that arrives meanwhile raises it again for the next call.
                newFrameAvailable = false
                it.updateTexImage()
            }
        }
    }

    /**
     * Unregisters the native callback and releases the Surface and its SurfaceTexture.
     */
    fun close() {
        // Unregister native callback on this texture.
        nativeCallback.unregisterNativeCallbackObjJNI()
        surface?.release()
        surfaceTexture?.release()
        // Nulling it makes a later updatePreview skip the update instead of touching a released
        // texture.
        surfaceTexture = null
        Log.i(TAG, "close(): output surfaceTexture released")
    }
}
