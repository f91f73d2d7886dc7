/*
 * Draws an OpenGL ES texture onto a given Surface, with presentation timestamps, from a dedicated
 * worker thread. The constructor captures the EGL context current on the calling thread and posts
 * EGL and shader setup to the worker, which makes a new context, sharing that one, current on the
 * Surface. drawTexture posts each draw and buffer swap to the same worker, so all GL work stays on
 * one thread. release posts teardown there too and waits for it before stopping the thread. Setup
 * failures are not thrown to the caller; they end up in error, with ready left false.
 */
package com.telbelix.photon.video

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class SurfaceDrawer(private val inputSurface: Surface) {

    companion object {
        private const val TAG = "SurfaceDrawer"
        private const val VERTEX_SHADER = """
                attribute vec4 aPosition;
                attribute vec4 aTextureCoord;
                varying vec2 vTextureCoord;
                void main() {
                    gl_Position = aPosition;
                    vTextureCoord = aTextureCoord.xy;
                }
                """

        private const val FRAGMENT_SHADER = """
                precision mediump float;
                varying vec2 vTextureCoord;
                uniform sampler2D sTexture;
                void main() {
                    //gl_FragColor = texture2D(sTexture, vTextureCoord) + vec4(vTextureCoord, 1, 1);
                    gl_FragColor = texture2D(sTexture, vTextureCoord);
                }
                """
    }

    /**
     * Last failure message, written on the worker thread; each new GL error found by checkGlError
     * overwrites it.
     */
    var error: String? = null
    /**
     * Set on the worker once setup succeeds and read by callers of drawTexture, hence volatile;
     * release clears it first so new draws are dropped.
     */
    @Volatile private var ready = false
    private var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
    private var eglInputSurface: EGLSurface = EGL14.EGL_NO_SURFACE

    private var shaderProgram = 0
    private var aPositionLoc = 0
    private var aTextureCoordLoc = 0

    /**
     * Full-screen quad in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
     */
    private val vertexCoords = floatArrayOf(
        -1.0f, -1.0f,
        1.0f, -1.0f,
        -1.0f,  1.0f,
        1.0f,  1.0f
    )

    /**
     * Paired with vertexCoords by index; v is 1 at the bottom and 0 at the top, so texture row v=0
     * is drawn at the top of the output.
     */
    private val textureCoords = floatArrayOf(
        0.0f, 1.0f,
        1.0f, 1.0f,
        0.0f, 0.0f,
        1.0f, 0.0f
    )

    /**
     * 8 floats at 4 bytes each give a 32-byte direct buffer in native byte order, which GL can
     * read outside the Java heap; position is reset to 0 after put so drawing starts at the first
     * vertex.
     */
    private val vertexBuffer = ByteBuffer.allocateDirect(vertexCoords.size * 4)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .put(vertexCoords)
        .apply { position(0) }

    private val textureCoordBuffer = ByteBuffer.allocateDirect(textureCoords.size * 4)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .put(textureCoords)
        .apply { position(0) }

    private var workerHandler: Handler? = null
    private var workerThread: HandlerThread? = null

    init {
        // Read on the constructing thread, not on the worker, so the new context can share
        // textures with the caller's context; textureId values given to drawTexture come from that
        // shared group.
        val currentContext = EGL14.eglGetCurrentContext()
        Log.i(TAG, "currentContext $currentContext")
        try {
            val thread = HandlerThread("SurfaceDrawerWorker")
            thread.start()
            val handler = Handler(thread.looper)
            workerHandler = handler
            workerThread = thread

            // Setup runs asynchronously, so drawTexture calls made before it finishes return
            // without drawing.
            handler.post {
                try {
                    setupEGL(inputSurface, currentContext!!)
                    setupGL()
                    ready = true
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to initialize GL on worker thread", e)
                    error = e.message
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to prepare encoder", e)
            release()
        }
    }

    fun drawTexture(textureId: Int, timestampUs: Long) {
        // Frames that arrive before setup completes or after release are dropped, not queued.
        if (!ready) return
        workerHandler?.post {
            draw(textureId)

            // Converts microseconds to the nanoseconds EGL expects, e.g. 33333 us becomes 33333000
            // ns; it is set before eglSwapBuffers, which submits the frame.
            EGLExt.eglPresentationTimeANDROID(eglDisplay, eglInputSurface, timestampUs * 1000)
            EGL14.eglSwapBuffers(eglDisplay, eglInputSurface)
        }
    }

    /**
     * Returns true when glGetError reports an error, after logging it and storing it in error;
     * with doThrow set, the same message is thrown instead of returned.
     */
    private fun checkGlError(op: String, doThrow: Boolean): Boolean {
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            val msg = "$op: glError 0x${Integer.toHexString(error)}"
            Log.e(TAG, msg)
            this.error = msg
            if (doThrow) {
                throw RuntimeException(msg)
            }
            return true
        }
        return false
    }

    /**
     * Runs on the worker; each failed step throws, and the task posted in init catches it.
     */
    private fun setupEGL(inputSurface: Surface, currentContext: EGLContext) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw RuntimeException("Unable to get EGL14 display")
        }
        if (!EGL14.eglInitialize(eglDisplay, IntArray(2), 0, IntArray(2), 1)) {
            throw RuntimeException("Unable to initialize EGL14")
        }

        // Requests 8 bits per RGBA channel and ES 2.0 rendering; at most one matching config is
        // fetched, and configs[0] is used for both the context and the window surface.
        val configAttribs = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)
        if (!EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, configs, 0, configs.size, numConfigs, 0)) {
            throw RuntimeException("Unable to find a suitable EGLConfig")
        }

        val contextAttribs = intArrayOf(
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL14.EGL_NONE
        )
        // Passing currentContext as the share context lets textures created there be sampled here.
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], currentContext, contextAttribs, 0)
        if (eglContext == EGL14.EGL_NO_CONTEXT) {
            throw RuntimeException("Failed to create EGL context")
        }

        val surfaceAttribs = intArrayOf(EGL14.EGL_NONE)
        eglInputSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], inputSurface, surfaceAttribs, 0)
        if (eglInputSurface == EGL14.EGL_NO_SURFACE) {
            throw RuntimeException("Failed to create EGL surface")
        }

        // Binds the context to this worker thread. Every later GL call must be posted to
        // workerHandler.
        EGL14.eglMakeCurrent(eglDisplay, eglInputSurface, eglInputSurface, eglContext)
        checkGlError("eglMakeCurrent", true)
    }

    private fun checkLocation(location: Int, label: String) {
        if (location < 0) {
            throw RuntimeException("Unable to locate '$label' in program")
        }
    }

    /**
     * Builds the program and looks up both attribute locations; a missing attribute gives -1,
     * which is turned into an exception, so draw never runs with an unset location.
     */
    private fun setupGL() {
        shaderProgram = createProgram(VERTEX_SHADER, FRAGMENT_SHADER)
        if (shaderProgram == 0) {
            throw RuntimeException("Failed to create shader program")
        }
        Log.d(TAG, "Created program $shaderProgram")

        aPositionLoc = GLES20.glGetAttribLocation(shaderProgram, "aPosition")
        checkLocation(aPositionLoc, "aPosition")

        aTextureCoordLoc = GLES20.glGetAttribLocation(shaderProgram, "aTextureCoord")
        checkLocation(aTextureCoordLoc, "aTextureCoord")
    }

    /**
     * Returns 0 when either shader fails to compile or linking fails, otherwise the linked program
     * handle; a failed link deletes the program first.
     */
    private fun createProgram(vertexSource: String, fragmentSource: String): Int {
        val vtxShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource)
        if (vtxShader == 0) return 0

        val pixShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
        if (pixShader == 0) return 0

        val program = GLES20.glCreateProgram()
        checkGlError("glCreateProgram", true)
        GLES20.glAttachShader(program, vtxShader)
        checkGlError("glAttachShader", true)
        GLES20.glAttachShader(program, pixShader)
        checkGlError("glAttachShader", true)
        GLES20.glLinkProgram(program)

        val linkStatus = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0)
        if (linkStatus[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "Could not link program: ")
            Log.e(TAG, GLES20.glGetProgramInfoLog(program))
            GLES20.glDeleteProgram(program)
            return 0
        }
        return program
    }

    /**
     * Returns the compiled shader handle, or 0 after deleting it when GL_COMPILE_STATUS reports
     * failure; the info log is written to the log either way.
     */
    private fun loadShader(shaderType: Int, source: String): Int {
        val shader = GLES20.glCreateShader(shaderType)
        checkGlError("glCreateShader type=$shaderType", true)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        Log.i(TAG, "loadShader info: ${GLES20.glGetShaderInfoLog(shader)}")
        val compiled = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
        if (compiled[0] == 0) {
            Log.e(TAG, "Could not compile shader $shaderType: ${GLES20.glGetShaderInfoLog(shader)}")
            GLES20.glDeleteShader(shader)
            return 0
        }
        return shader
    }

    /**
     * Each GL step runs only if the previous one left no error, and the error text is kept in
     * error; the final disable and unbind steps run only after a successful glDrawArrays.
     */
    private fun draw(textureId: Int) {
        GLES20.glUseProgram(shaderProgram)
        if (!checkGlError("glUseProgram", false)) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            if (!checkGlError("glActiveTexture", false)) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
                if (!checkGlError("glBindTexture", false)) {
                    GLES20.glEnableVertexAttribArray(aPositionLoc)
                    if (!checkGlError("glEnableVertexAttribArray aPosition", false)) {
                        // Two floats per vertex, with a stride of 8 bytes (2 floats at 4 bytes
                        // each).
                        GLES20.glVertexAttribPointer(aPositionLoc, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer)
                        if (!checkGlError("glVertexAttribPointer aPosition", false)) {
                            GLES20.glEnableVertexAttribArray(aTextureCoordLoc)
                            if (!checkGlError("glEnableVertexAttribArray aTextureCoord", false)) {
                                GLES20.glVertexAttribPointer(aTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, textureCoordBuffer)
                                if (!checkGlError("glVertexAttribPointer aTextureCoord", false)) {
                                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
                                    if (!checkGlError("glDrawArrays", false)) {
                                        GLES20.glDisableVertexAttribArray(aPositionLoc)
                                        GLES20.glDisableVertexAttribArray(aTextureCoordLoc)
                                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
                                        GLES20.glUseProgram(0)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Teardown has to run on the worker because the context is current only there, so it is posted
     * and the caller waits up to 2 seconds; after a timeout or an interrupt the thread is still
     * told to quit.
     */
    fun release() {
        ready = false
        val latch = CountDownLatch(1)
        val h = workerHandler
        val t = workerThread
        if (h != null) {
            h.post {
                try {
                    if (shaderProgram != 0) {
                        GLES20.glDeleteProgram(shaderProgram)
                        shaderProgram = 0
                    }
                    if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
                        // Detaches the context from this thread before the surface and context are
                        // destroyed.
                        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                        if (eglInputSurface != EGL14.EGL_NO_SURFACE) {
                            EGL14.eglDestroySurface(eglDisplay, eglInputSurface)
                        }
                        if (eglContext != EGL14.EGL_NO_CONTEXT) {
                            EGL14.eglDestroyContext(eglDisplay, eglContext)
                        }
                        EGL14.eglTerminate(eglDisplay)
                    }
                    // Reset even when no display was set up, so a second release finds nothing to
                    // destroy.
                    eglDisplay = EGL14.EGL_NO_DISPLAY
                    eglContext = EGL14.EGL_NO_CONTEXT
                    eglInputSurface = EGL14.EGL_NO_SURFACE
                    Log.d(TAG, "released")
                } finally {
                    // Counted down in finally so the waiting caller is released even if teardown
                    // throws.
                    latch.countDown()
                }
            }
            try {
                latch.await(2, TimeUnit.SECONDS)
            } catch (e: InterruptedException) {
                Log.w(TAG, "Interrupted while waiting for release", e)
            }
        }
        if (t != null) {
            t.quitSafely()
        }
        workerThread = null
        workerHandler = null
    }
}
