package com.telbelix.photon.video

import android.util.Log
import android.view.Surface

/**
 * VulkanSurfaceDrawer - Renders video frames to an Android Surface through the native drawer.
 *
 * Usage:
 * ```
 * val drawer = VulkanSurfaceDrawer(surface)
 * drawer.drawTexture(texturePtr, timestampUs)
 * drawer.release()
 * ```
 */
class VulkanSurfaceDrawer(
    private val inputSurface: Surface
) {
    companion object {
        private const val TAG = "VulkanSurfaceDrawer"

        /**
         * Runs once, when the class is first used. A load failure is only logged, and the first
         * native call then fails.
         */
        init {
            try {
                System.loadLibrary("photon-native-video")
            } catch (e: UnsatisfiedLinkError) {
                Log.e(TAG, "Failed to load native library", e)
            }
        }
    }

    /** Handle of the native drawer instance */
    var nativeHandle: Long = 0L
        private set

    private var ready: Boolean = false

    /** Whether the drawer is successfully initialized and ready to render */
    val isReady: Boolean
        get() = ready && nativeHandle != 0L

    /** Last error message, if any */
    var error: String? = null
        private set

    init {
        try {
            nativeHandle = nativeCreate(inputSurface)
            if (nativeHandle != 0L) {
                ready = true
                Log.i(TAG, "VulkanSurfaceDrawer initialized successfully")
            } else {
                // No instance exists, so the error is fetched with handle 0.
                error = nativeGetError(0L)
                Log.e(TAG, "Failed to create VulkanSurfaceDrawer: $error")
            }
        } catch (e: Exception) {
            // nativeHandle stays 0 and ready stays false, so isReady is false.
            error = e.message
            Log.e(TAG, "Exception during initialization", e)
        }
    }

    /** Check if the input Android Surface is still valid for rendering */
    fun isSurfaceValid(): Boolean = inputSurface.isValid

    /**
     * Render a native texture to the output Android Surface.
     *
     * @param texturePtr The native texture pointer passed to the native drawer
     * @param timestampUs The timestamp of the frame in microseconds
     *
     * @return true if rendering was successful
     */
    fun drawTexture(
        texturePtr: Long,
        timestampUs: Long
    ): Boolean {
        if (nativeHandle == 0L) {
            error = "VulkanSurfaceDrawer not initialized"
            return false
        }

        // Checked on every draw because the surface can be destroyed after creation.
        if (!inputSurface.isValid) {
            error = "Surface is no longer valid"
            return false
        }

        // For example, 16_667 µs becomes 16_667_000 ns.
        val renderTimeNs = timestampUs * 1000 // Convert to nanoseconds

        val result = nativeDrawTexture(
            nativeHandle,
            texturePtr,
            renderTimeNs
        )

        if (!result) {
            // error changes only on failure, so a successful draw leaves an earlier message in
            // place.
            error = nativeGetError(nativeHandle)
            if (error != null) {
                Log.e(TAG, "drawTexture failed: $error")
            }
        }

        return result
    }

    /**
     * Release the native drawer.
     * Safe to call multiple times.
     */
    fun release() {
        if (nativeHandle != 0L) {
            nativeRelease(nativeHandle)
            // Zeroing the handle makes repeated release calls and later draws stop before reaching
            // native code.
            nativeHandle = 0L
            ready = false
            Log.i(TAG, "VulkanSurfaceDrawer released")
        }
    }

    /**
     * Returns 0 after release or after failed creation.
     */
    fun getWidth(): Int = if (nativeHandle != 0L) nativeGetWidth(nativeHandle) else 0
    fun getHeight(): Int = if (nativeHandle != 0L) nativeGetHeight(nativeHandle) else 0

    // JNI methods
    private external fun nativeCreate(surface: Surface): Long
    private external fun nativeRelease(handle: Long)
    private external fun nativeDrawTexture(
        handle: Long,
        texturePtr: Long,
        timestampNs: Long
    ): Boolean
    private external fun nativeGetError(handle: Long): String?
    private external fun nativeGetWidth(handle: Long): Int
    private external fun nativeGetHeight(handle: Long): Int
}
