/*
 * Maps codec names to a MIME type and a format hook, shared with Decoder, and encodes frames drawn
 * onto an input Surface. start closes any earlier session, builds a surface-input format from the
 * bitrate, fps and keyframe spacing, and logs the device's encoders. It then creates the encoder
 * in asynchronous mode and exposes its input surface. Each output buffer is copied into a fresh
 * ByteArray and handed to DataCallback together with its MediaCodec flags.
 */
package com.telbelix.photon.video

import android.media.MediaCodec
import android.media.MediaCodec.BUFFER_FLAG_CODEC_CONFIG
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Log
import android.view.Surface
import java.io.IOException

// Codec name -> (MIME type, encoder format setup)
val mimeTypes : Map<String, Pair<String, (MediaFormat) -> Unit>> = mapOf(
    "VideoVP8" to Pair("video/x-vnd.on2.vp8", { _: MediaFormat -> }),
    "VideoVP9" to Pair("video/x-vnd.on2.vp9", { _: MediaFormat -> }),
    "VideoH264" to Pair("video/avc", { _: MediaFormat -> }),
    "VideoAV1" to Pair("video/av01", { _: MediaFormat -> }),
    "VideoH265" to Pair("video/hevc", { _: MediaFormat -> })
)

class Encoder {
    private val TAG : String = "[PV] [VE]"

    private var codec : MediaCodec? = null
    // Set from createInputSurface during start. It is null before a successful start and after
    // close.
    var surface : Surface? = null
        private set

    // Calls close first, so restarting releases the previous surface and codec. Returns 1 for an
    // unknown codec and 0 after the codec has started.
    @Synchronized
    @Throws(IOException::class)
    fun start(codecName : String, width : Int, height : Int, bitRate : Int, fps : Int, keyFrameInt : Int, pushCallback: DataCallback) : Int  {
        close()

        val mimeType = mimeTypes[codecName]
        if (mimeType == null) {
            Log.e(TAG, "Unsupported codec $codecName")
            return 1
        }

        val (type, configureFormat) = mimeType

        val format = MediaFormat.createVideoFormat(type, width, height).apply {
                setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
                setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                )
                setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                // Converts a spacing in frames to seconds. For example, 60 frames at 30 fps gives
                // 2.0 and 15 at 30 gives 0.5. Because this is float division, an fps of 0 yields
                // Infinity or NaN rather than throwing.
                val keyIFrameIntSec = keyFrameInt.toFloat() / fps
                setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, keyIFrameIntSec)
                Log.i(TAG, "KEY_I_FRAME_INTERVAL set to $keyFrameInt/$fps = $keyIFrameIntSec(float)")
            }
            .also { configureFormat(it) }
        Log.i(TAG, "format: $format")


        // Only logs each encoder and the color formats of its first supported type. It has no
        // effect on which codec createEncoderByType picks.
        val codecList = MediaCodecList(MediaCodecList.ALL_CODECS)
        for (codecInfo in codecList.codecInfos) {
            if (codecInfo.isEncoder) {
                try {
                    val capabilities = codecInfo.getCapabilitiesForType(codecInfo.supportedTypes[0])
                    Log.i(TAG, "codec: ${codecInfo.name} - ${codecInfo.supportedTypes.joinToString()} - ${capabilities.colorFormats.joinToString()}")
                } catch (e: IllegalArgumentException) {
                    Log.i(TAG, "codec: ${codecInfo.name} - ${codecInfo.supportedTypes.joinToString()}")
                }
            }
        }

        codec = MediaCodec.createEncoderByType(type).also {
            Log.i(TAG, "codec created: ${it.name}")
        }
        codec?.apply {
            // The callback is set before configure, which is when MediaCodec picks asynchronous
            // mode.
            setCallback(CodecCallback(pushCallback))

            configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            // MediaCodec requires the input surface to be created after configure and before
            // start.
            surface = this.createInputSurface()
            Log.i(TAG, "input surface created")

            start()
        }
        Log.i(TAG, "codec configured and started")
        return 0
    }

    fun close() {
        surface?.also {
            it.release()
            surface = null
            Log.i(TAG, "input surface released")
        }

        codec?.also {
            it.release()
            codec = null
            Log.i(TAG, "codec released")
        }
    }

    class ArrayObj(val buffer : ByteArray)

    interface DataCallback {
        fun onData(buf : ArrayObj, bufferflags : Int)
    }

    // Input arrives through the surface, so no input buffers are ever filled here.
    private class CodecCallback(val pushCallback: DataCallback) : MediaCodec.Callback() {
        private val TAG : String = "[PV] [VE] Callback"

        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
        }

        override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
            try {
                val outputBuffer = codec.getOutputBuffer(index)
                // Rewinding makes the copy span from position 0 to the buffer's limit. info.offset
                // and info.size are not used.
                outputBuffer!!.rewind()
                val buf = ByteArray(outputBuffer.remaining())
                outputBuffer.get(buf)
                pushCallback.onData(ArrayObj(buf), info.flags)
                // Released without rendering after the copy, so the array passed to onData stays
                // valid once the codec reuses the buffer.
                codec.releaseOutputBuffer(index, false)

                // Codec-config output is additionally hex-dumped in full.
                if ((info.flags and BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    Log.i(TAG, "codec config frame ${buf.size}: " +
                            buf.toUByteArray().joinToString(" ") {
                                    byte -> byte.toString(radix = 16)
                            })
                }
            } catch (e : IllegalStateException) {
                Log.w(TAG, String.format("onOutputBufferAvailable %s", e))
            }
        }

        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
            Log.i(TAG, String.format("onOutputFormatChanged %s", format))
        }

        override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
            Log.i(TAG, String.format("onError %s", e.message))
        }
    }
}
