/*
 * Wraps a camera2 device that streams into a set of registered output surfaces. The constructor
 * picks a camera id and an output size and starts a handler thread; start() then opens the device.
 * Capture begins only once the device is open and at least two surfaces are registered, whichever
 * comes last. A one-permit semaphore orders open against close. The camera object's monitor is
 * taken by the surface methods and by the callbacks that set the device and session.
 */
package com.telbelix.photon.video

import android.app.Activity
import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.Surface
import android.widget.Toast
import java.io.IOException
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

open class Camera @Throws(IOException::class) constructor(private val activity: Activity, cameraIdRequested: String, protected val expectedWidth: Int, protected val expectedHeight: Int, protected val fps: Int) {
    companion object {
        protected val TAG: String = "[PV] [VC]"

        @Throws(CameraAccessException::class)
        fun getDevices(activity: Activity): Array<String> {
            val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            return manager.cameraIdList
        }

        @Throws(CameraAccessException::class)
        fun getDeviceFacing(activity: Activity, cameraId: String): Int {
            // A RuntimeException, including the NullPointerException from !! when no facing is
            // reported, is logged and turned into -1; CameraAccessException is not caught and
            // reaches the caller.
            try {
                val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                val characteristics = manager.getCameraCharacteristics(cameraId)
                return characteristics.get(CameraCharacteristics.LENS_FACING)!!
            } catch (e: RuntimeException) {
                Log.i(TAG, "Camera.getDeviceFacing Exception: $e")
                return -1
            }

        }
    }

    protected lateinit var cameraId: String

    protected val TAG: String = "[PV] [VC]"

    /**
     * Filled in by init; the fields keep their empty or 0x0 values if camera access fails there.
     */
    var videoSizes: Array<Size> = emptyArray()
        private set
    var videoSize: Size = Size(0, 0)
        private set
    var sensorSize: Size = Size(0, 0)
        private set

    private var captureRequestBuilder: CaptureRequest.Builder? = null

    /**
     * Set by tryStartCapture once a session has been requested, which keeps later calls from
     * requesting another.
     */
    var started = false

    var PermissionGranted = false

    private var cameraDevice: CameraDevice? = null
    private var cameraCaptureSession: CameraCaptureSession? = null
    private val cameraOpenCloseLock = Semaphore(1) // pattern to make sure camera is not 'opened' already or closed (dispose)

    private var backgroundThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null

    private var nativeTextureId: Int = 0

    interface OnReadyCallback {
        fun onReady(camera: Camera)
    }

    /**
     * Called from addSurface and from onOpened, both under the camera's monitor, so whichever
     * arrives last, the device or the second surface, starts capture. Every registered surface is
     * both a target of one TEMPLATE_RECORD request and an output of the session; the repeating
     * request is sent later, from onConfigured through setCameraRequest.
     */
    fun tryStartCapture() {
        if (cameraDevice == null) {
            Log.i(TAG, "skip startCapture(), cameraDevice is null")
            return
        }
        if (started) {
            Log.i(TAG, "skip startCapture(), already started")
            return
        }

        // With fewer than two surfaces the call returns, and the next addSurface tries again.
        if (surfaces.size < 2) {
            Log.i(TAG, "skip startCapture(), surfaces count=" + surfaces.size)
            return
        }

        Log.i(TAG, "startCapture(), surfaces count=" + surfaces.size)
        try {
            listSurfaces()

            Log.i(TAG, "startCapture(): createCaptureRequest()")
            captureRequestBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
            for (surface in surfaces.values) {
                captureRequestBuilder!!.addTarget(surface)
            }

            Log.i(TAG, "startCapture(): createCaptureSession()")

            // The session callbacks run on backgroundHandler, so startBackgroundThread must have
            // run first; init does this.
            cameraDevice!!.createCaptureSession(surfaces.values.toList(), CaptureStateCallback(this), backgroundHandler)

            // Set when the session is requested, not when it is configured, so a call arriving in
            // between does not create a second session.
            started = true

        } catch (e: CameraAccessException) {
            Log.e(TAG, String.format("CameraAccessException in startCapture: %s", e.message))
        } catch (e: IOException) {
            Log.e(TAG, String.format("IOException in startCapture: %s", e.message))
        }

    }

    fun listSurfaces() {
        for ((key, value) in surfaces) {
            Log.d(TAG, String.format("surface: %s/%s = %s/%s %s", key, key.hashCode(), value, value.hashCode(), value.isValid))
        }
    }

    /**
     * Each of onOpened, onDisconnected and onError gives back the permit taken by start(), which
     * lets close() go ahead; the device field is then set or cleared under the camera's monitor.
     */
    class CameraStateCallback(val camera: Camera) : CameraDevice.StateCallback() {
        private val TAG = Camera.TAG + " CameraStateCallback"

        override fun onOpened(cameraDevice: CameraDevice) {
            Log.i(TAG, "onOpened")
            camera.cameraOpenCloseLock.release()
            synchronized(camera) {
                camera.cameraDevice = cameraDevice
                camera.tryStartCapture()
            }
        }

        override fun onDisconnected(cameraDevice: CameraDevice) {
            camera.cameraOpenCloseLock.release()
            synchronized(camera) {
                Log.i(TAG, "onDisconnected")
                // The device is closed and the field cleared, so close() does not close it again
                // and tryStartCapture skips.
                cameraDevice.close()
                camera.cameraDevice = null
            }
        }

        override fun onError(cameraDevice: CameraDevice, error: Int) {
            camera.cameraOpenCloseLock.release()
            synchronized(camera) {
                Log.i(TAG, String.format("onError %s", error))
                cameraDevice.close()
                camera.cameraDevice = null
            }
        }

        // The permit was already given back by onOpened, onDisconnected or onError, or is held
        // by close() until it returns.
        override fun onClosed(cameraDevice: CameraDevice) {
            camera.cameraDevice = null
            Log.i(TAG, "onClosed")
        }
    }

    /**
     * Runs from onConfigured once the session exists. It reuses the builder made in
     * tryStartCapture, so it must not run before that.
     */
    fun setCameraRequest() {
        if (cameraDevice == null) {
            return
        }

        try {
            listSurfaces()
            captureRequestBuilder!!.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
            // Frame duration is in nanoseconds: at 30 fps, 1000000000 / 30 = 33333333 ns by
            // integer division. An fps of 0 throws ArithmeticException, which neither catch
            // handles.
            captureRequestBuilder!!.set(CaptureRequest.SENSOR_FRAME_DURATION, 1000000000L / fps)
            // With a null listener no per-frame results are delivered; the request repeats until
            // the session closes or another repeating request replaces it.
            cameraCaptureSession!!.setRepeatingRequest(captureRequestBuilder!!.build(), null, backgroundHandler)
        } catch (e: CameraAccessException) {
            Log.e(TAG, e.toString())
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, e.toString())
            e.printStackTrace()
        }

    }

    /**
     * Its methods run on backgroundHandler, as passed in tryStartCapture. Only onConfigured acts:
     * under the camera's monitor it stores the session and sends the repeating request; the other
     * methods only log.
     */
    class CaptureStateCallback(val camera: Camera) : CameraCaptureSession.StateCallback() {
        private val TAG = Camera.TAG + " CaptureStateCallback"

        override fun onConfigured(session: CameraCaptureSession) {
            synchronized(camera) {
                camera.cameraCaptureSession = session
                Log.i(TAG, "onConfigured")
                camera.setCameraRequest()
            }
        }

        override fun onConfigureFailed(session: CameraCaptureSession) {
            Log.e(TAG, "Camera configuration failed")
        }

        override fun onActive(session: CameraCaptureSession) {
            Log.i(TAG, "onActive")
        }

        override fun onClosed(session: CameraCaptureSession) {
            Log.i(TAG, "onclosed")
        }
    }

    init {
        Log.d(TAG, "Init, expected: ${expectedWidth}x$expectedHeight")

        val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            val cams = manager.cameraIdList.size
            // request given cam id; if none, use the second camera if there is one, else the first
            cameraId = if (cameraIdRequested == "") manager.cameraIdList[if (cams > 1) 1 else 0] else cameraIdRequested

            // An unknown id makes getCameraCharacteristics throw IllegalArgumentException, which
            // is not caught here. Only CameraAccessException is caught, and it skips the rest of
            // the size setup.
            val characteristics = manager.getCameraCharacteristics(cameraId)
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            val sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
            sensorSize = Size(sensorRect!!.width(), sensorRect.height())
            // These are the sizes supported for a SurfaceTexture output, and the choice below
            // picks from them.
            videoSizes = map.getOutputSizes(SurfaceTexture::class.java)
            Log.d(TAG, "Sensor rect: " + sensorRect)
            Log.d(TAG, "Camera supported sizes: " + videoSizes.joinToString())
            val formats = map.outputFormats
            Log.d(TAG, "Camera supported image/pixels fotmats: " + formats.joinToString())

            // pick the size whose width is closest to the expected width
            videoSize = Size(0, 0)
            // -1 marks that there is no candidate yet. Example: expected width 1280 with sizes
            // 1920x1080, 1280x720 and 640x480 gives squared gaps 409600, 0 and 409600, so 1280x720
            // wins. On a tie the earlier size stays because the test is strict. Height is not
            // compared, and an empty list leaves 0x0.
            var bestDiff = -1L

            for (size in videoSizes) {
                // The gap is squared as a Long so that a large width difference cannot overflow
                // Int.
                val dx = (expectedWidth - size.width).toLong()
                val diff = dx * dx
                if (bestDiff < 0 || bestDiff > diff) {
                    videoSize = size
                    bestDiff = diff
                }
            }
            Log.i(TAG, "Setting video size from expected $expectedWidth => $videoSize")
        } catch (e: CameraAccessException) {
            Log.i(TAG, "Cannot access the camera.")
            Toast.makeText(activity, "Cannot access the camera.", Toast.LENGTH_LONG).show()
        }

        // Runs even when camera access failed above, so a handler exists for any later session.
        startBackgroundThread()
    }

    /**
     * Unlike removeSurface, this drops the entries without releasing the Surface objects.
     */
    @Synchronized
    fun clearSurfaces() {
        Log.d(TAG, "clearSurfaces")
        surfaces.clear()
    }

    /**
     * Surfaces are keyed by owner. Adding again for the same obj releases and replaces that
     * owner's earlier surface, so the output count equals the number of distinct owners. Each add
     * tries again to start capture.
     */
    @Synchronized
    fun addSurface(obj: Any, s: Surface) {
        removeSurface(obj)
        Log.d(TAG, String.format("addSurface  ...] %s %s %s %s %s", obj.hashCode(), s.hashCode(), obj, s, s.isValid))
        surfaces[obj] = s

        tryStartCapture()
    }

    /**
     * Releases the removed Surface, and does nothing for an unknown owner. A session that is
     * already running keeps its outputs.
     */
    @Synchronized
    fun removeSurface(obj: Any) {
        val v = surfaces[obj]
        Log.d(TAG, String.format("removeSurface  ...] %s %s %s %s %s", obj.hashCode(), v?.hashCode()
                ?: 0, obj, v, if (v == null) false else v.isValid))
        if (v != null) {
            surfaces.remove(obj)
            v.release()
        }
    }

    /**
     * Insertion order is kept, and it sets the order of the session outputs and of the log lines.
     */
    private val surfaces = LinkedHashMap<Any, Surface>()

    @Throws(CameraAccessException::class, InterruptedException::class)
    open fun start() {
        Log.i(TAG, "camera starting...")

        // While the activity is finishing, the method returns without taking the permit or opening
        // anything.
        if (activity.isFinishing) {
            Log.i(TAG, "Waiting for activity...")
            return
        }

        val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // A timeout means an earlier open or close still holds the permit.
        if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
            throw RuntimeException("open(): Time out waiting to lock camera starting.")
        }
        try {
            manager.openCamera(cameraId, CameraStateCallback(this), null)
        } catch (e: Exception) {
            // No state callback will come to give the permit back.
            cameraOpenCloseLock.release()
            throw e
        }

    }

    /**
     * Waits up to 2.5 s for the permit, so it cannot proceed while an open is pending, then closes
     * the session before the device. Surfaces are released first, outside the permit, and the map
     * keeps its entries.
     */
    open fun close() {
        Log.i(TAG, "closing...")
        var locked = false
        try {
            for ((_, surface) in surfaces) {
                surface.release()
            }

            locked = cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)
            if (!locked) {
                throw RuntimeException("close(): Time out waiting to lock camera starting.")
            }
            if (cameraCaptureSession != null) {
                cameraCaptureSession!!.close()
                cameraCaptureSession = null
                Log.i(TAG, "cameraCaptureSession released")
            }
            if (cameraDevice != null) {
                cameraDevice!!.close()
                cameraDevice = null
                Log.i(TAG, "cameraDevice closed")
            }
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera closing.", e)
        } finally {
            // Only a permit that was actually taken is given back, so a timeout does not add a
            // second permit to the semaphore.
            if (locked) cameraOpenCloseLock.release()
        }

    }

    fun startBackgroundThread() {
        backgroundThread = HandlerThread("CameraBackground")
        backgroundThread!!.start()
        backgroundHandler = Handler(backgroundThread!!.looper)
        Log.i(TAG, "background thread started")
    }

    /**
     * quitSafely lets the queued messages run before the looper stops, and join waits for the
     * thread to end. If interrupted, the fields keep their old values.
     */
    fun stopBackgroundThread() {
        if (backgroundThread != null) {
            backgroundThread!!.quitSafely()
        }
        try {
            if (backgroundThread != null) {
                backgroundThread!!.join()
            }
            backgroundThread = null
            backgroundHandler = null
            Log.i(TAG, "background thread stopped")
        } catch (e: InterruptedException) {
            Log.e(TAG, String.format("Exception in stopBackgroundThread: %s", e))
            e.printStackTrace()
        }

    }

    private fun configureTransform(viewWidth: Int, viewHeight: Int) {
        val rotation = activity.windowManager.defaultDisplay.rotation

        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        // The buffer rect swaps the width and height of videoSize.
        val bufferRect = RectF(0f, 0f, videoSize.height.toFloat(), videoSize.width.toFloat())
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            // The larger ratio is taken; for example, a view of 1080x1920 with a video of 1280x720
            // gives max(1920/720, 1080/1280) = 2.67.
            val scale = Math.max(
                    viewHeight.toFloat() / videoSize.height,
                    viewWidth.toFloat() / videoSize.width)
            matrix.postScale(scale, scale, centerX, centerY)
            // rotation - 2 turns ROTATION_90 (1) into -90 degrees and ROTATION_270 (3) into 90.
            matrix.postRotate((90 * (rotation - 2)).toFloat(), centerX, centerY)
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180f, centerX, centerY)
        }
    }
}
