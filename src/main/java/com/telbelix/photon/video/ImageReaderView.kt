/*
 * Receives frames from a YUV ImageReader on a background thread and hands each frame's hardware
 * buffer and timestamp to native code, under a stream id registered at construction. The
 * constructor registers the native stream, starts the handler thread and then attaches the
 * listener to that thread's handler. close() stops the thread, removes the native stream and only
 * then closes the reader, so no callback can touch a closed reader.
 */
package com.telbelix.photon.video

import android.graphics.ImageFormat
import android.hardware.HardwareBuffer
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface

class ImageReaderView (rtNativePtr: Long, expectedWidth: Int, expectedHeight: Int) {
    companion object {
        init {
            System.loadLibrary("photon-native-video")
        }
    }

    protected val TAG: String = "[PV] [IR]"
    private val imageReader: ImageReader;
    private var nativeId: Int;
    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null

    init {
        // Up to 3 images can be held at once, and the listener closes each one so the queue does
        // not fill.
        imageReader =  ImageReader.newInstance(expectedWidth, expectedHeight, ImageFormat.YUV_420_888, 3)
        Log.d(TAG, "Init");
        nativeId = nativeNewStreamJNI(rtNativePtr, expectedWidth, expectedHeight)
        // Must run before the listener is set, because the handler passed to
        // setOnImageAvailableListener is read at that moment.
        startHandlerThread()
        imageReader.setOnImageAvailableListener({ reader ->
            val image = reader.acquireLatestImage() ?: return@setOnImageAvailableListener
            try {
                image.hardwareBuffer?.let { hardwareBuffer->
                    nativeOnFrameJNI(nativeId, hardwareBuffer, image.timestamp)
                    hardwareBuffer.close()
                }
            }
            finally {
                // Runs in finally so the image goes back to the reader even if the native call
                // throws.
                image.close()
            }
        }, handler)
    }

    fun getSurface(): Surface {
        return imageReader.surface
    }

    fun startHandlerThread() {
        handlerThread = HandlerThread("CameraBackground")
        handlerThread!!.start()
        handler = Handler(handlerThread!!.looper)
        Log.i(TAG, "background thread started")
    }

    fun stopBackgroundThread() {
        handlerThread?.quitSafely()
        try {
            handlerThread?.join()
            handlerThread = null
            handler = null
            Log.i(TAG, "background thread stopped")
        } catch (e: InterruptedException) {
            Log.e(TAG, String.format("Exception in stopBackgroundThread: %s", e))
            e.printStackTrace()
        }
        // Removed once no frame callback can run any more.
        nativeRemoveStreamJNI(nativeId)
    }

    fun close() {
        stopBackgroundThread()
        imageReader.close()
        Log.i(TAG, "close");
    }

    private external fun nativeNewStreamJNI(rtNativePtr: Long, w: Int, h: Int): Int
    private external fun nativeRemoveStreamJNI(nativeId: Int)
    private external fun nativeOnFrameJNI(streamId: Int, hardwareBuffer: HardwareBuffer, timestampNs: Long)
}
