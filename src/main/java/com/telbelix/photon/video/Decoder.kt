/*
 * Decodes a compressed video stream straight onto a Surface with an asynchronous MediaCodec. start
 * builds the format through init and creates the codec, but configure and start happen in start0
 * only once both the codec and a surface exist, whichever of start or setSurface comes second.
 * decode stores codec-config data that arrives before start and feeds it first after start, then
 * drops frames until a keyframe is queued. Free input-buffer indices travel from CodecCallback to
 * decode0 through inBufQueue. Output buffers are released straight to the surface.
 */
package com.telbelix.photon.video

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import android.view.Surface
import java.io.IOException
import java.nio.ByteBuffer
import java.util.LinkedList
import kotlin.math.min

open class Decoder {
    protected val TAG : String = "[PV] [VD]"

    protected var codec : MediaCodec? = null
    protected var format : MediaFormat? = null
    protected var started = false
    protected var startWaitingForSurface = false
    private var surface : Surface? = null
    private var firstKeyframeDecoded = false

    /**
     * Shared with CodecCallback, which fills it on the codec's callback thread. Both sides lock
     * the list object itself. push and poll both work at the head, so the most recently freed
     * index is used first.
     */
    @get:Synchronized
    protected val inBufQueue = LinkedList<Int>()

    /**
     * Takes the same lock as the block in start, so a deferred start0 runs once, here, when a
     * non-null surface arrives after start. Later calls only replace the stored surface.
     */
    fun setSurface(s : Surface?) =
        synchronized(this) {
            this.surface = s
            if (startWaitingForSurface && s != null) {
                startWaitingForSurface = false
                start0()
            }
        }

    /**
     * Looks the name up in mimeTypes and builds the format. For example, "VideoH264" yields
     * "video/avc". An unknown name returns null. The format-setup lambda in the map is not applied
     * here.
     */
    fun init(codecName : String, width : Int, height : Int): String? {
        Log.i(TAG, "open() $codecName")

        val mimeType = mimeTypes[codecName]
        if (mimeType == null) {
            Log.e(TAG, "Unsupported codec $codecName")
            return null
        }

        val type = mimeType.first

        format = MediaFormat.createVideoFormat(type, width, height)
        Log.i(TAG, "format: $format")

        return type
    }

    @Throws(IOException::class)
    fun start(codecName : String, width: Int, height: Int) : Int {
        Log.i(TAG, "codec start $codecName")

        // An unknown codec returns 1 without creating a codec. The method returns 0 even when
        // start0 is deferred.
        val codecType = init(codecName, width, height)
            ?: return 1

        codec = MediaCodec.createDecoderByType(codecType)
            .also {
                Log.i(TAG, "codec created: ${it.name}")
            }
        synchronized(this) {
            if (surface != null) {
                start0()
            } else {
                Log.i(TAG, "surface is not ready, start later")
                startWaitingForSurface = true
            }
        }
        return 0
    }

    /**
     * Needs codec, format and surface all set, or the !! operators throw. Callers hold the lock on
     * this.
     */
    private fun start0() {
        Log.i(TAG, "start0 ${codec!!} ${format!!} ${surface!!}")

        // The callback is set before configure, which is when MediaCodec picks asynchronous mode.
        codec!!.setCallback(CodecCallback(inBufQueue))
        codec!!.configure(format, surface, null, 0)
        codec!!.start()

        Log.i(TAG, "started")

        started = true
    }

    /**
     * Holds the latest codec-config payload seen before start. The array is reused when it is
     * large enough, so configFrameLen, not its size, gives the valid length.
     */
    private var configFrame : ByteArray? = null
    private var configFrameLen = 0

    fun decode(buf: ByteArray, offset: Int, length: Int, flags: Int) {
        // Bit value 2 marks a keyframe and bit value 1 marks codec config. For example, flags 3
        // sets both.
        val keyframe    = (flags and 2) != 0
        val codecConfig = (flags and 1) != 0

        if (!started) {
            // Update configFrame, it may be reallocated
            if (codecConfig) {
                if (configFrame != null) {
                    // Example: with 30 bytes stored, a 20-byte config reuses the array and sets
                    // the length to 20, while a 40-byte config allocates a new array.
                    if (configFrame!!.size < length) {
                        configFrame = ByteArray(length)
                    }
                } else {
                    configFrame = ByteArray(length)
                }
                buf.copyInto(configFrame!!, 0, offset, offset + length)
                configFrameLen = length
            }
            // Skip all pre start buffers
            return
        } else {
            // The stored config is fed once, ahead of the first frame after start. While no input
            // buffer is free it is kept, and that frame is dropped.
            configFrame?.let {
                if (!decode0(it, 0, configFrameLen)) return
                configFrame = null
                configFrameLen = 0
            }

            // Codec-config frames pass even before the first keyframe. A keyframe that finds no
            // free input buffer leaves the flag false, so the next keyframe is tried.
            if (!codecConfig && !firstKeyframeDecoded) {
                // Skip all non codec config frames untill first keyframe
                if (keyframe) {
                    firstKeyframeDecoded = decode0(buf, offset, length)
                }
                return
            }
        }

        decode0(buf, offset, length)
    }

    /**
     * Limits the hex dump to the first four decode0 calls, showing at most 20 bytes each.
     */
    var cnt = 0

    private fun decode0(buf: ByteArray, offset: Int, length: Int) : Boolean {
        if (cnt < 4) {
            Log.i(
                TAG,
                "decode0: $cnt $length: " + buf.copyOfRange(
                    offset,
                    offset + min(length, 20)
                ).toUByteArray().joinToString(" ") { byte -> byte.toString(radix = 16) })
            cnt++
        }

        // An empty queue polls null, which maps to -1, and the data is dropped.
        val bufferIdx = synchronized(inBufQueue) {
            inBufQueue.poll()
        } ?: -1
        val queued = bufferIdx >= 0

        if (queued) {
            codec!!.getInputBuffer(bufferIdx)!!.also { inputBuffer: ByteBuffer ->
                inputBuffer.clear()
                inputBuffer.put(buf, offset, length)
                // Every buffer is queued with presentation time 0 and flags 0, config data
                // included.
                codec!!.queueInputBuffer(bufferIdx, 0, length, 0, 0)
            }
        } else {
            Log.w(TAG, "decode0: codec input buffer is not available")
        }
        return queued
    }

    /**
     * Also releases the surface given to setSurface, so after close the decoder no longer holds
     * it.
     */
    open fun close() {
        started = false

        codec?.release()
        codec = null
        Log.i(TAG, "close(): codec released")

        surface?.release()
        surface = null
        Log.i(TAG, "close(): output surface released")
    }

    protected class CodecCallback(
        val inBufQueue: LinkedList<Int>
    ) : MediaCodec.Callback() {
        private val TAG : String = "[PV] [VD] Callback"

        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
            synchronized(inBufQueue) {
                inBufQueue.push(index)
            }
        }

        override fun onOutputBufferAvailable(
            codec: MediaCodec,
            index: Int,
            info: MediaCodec.BufferInfo) {

            try {
                // Passing true renders each decoded frame to the surface as it is released. An
                // IllegalStateException here is logged instead of propagated.
                codec.releaseOutputBuffer(index, true)
            } catch (e : IllegalStateException) {
                Log.w(TAG, e.toString())
            }
        }

        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
            Log.i(TAG, String.format("onOutputFormatChanged %s", format))
        }

        /**
         * Errors are only logged. The codec is neither reset nor released.
         */
        override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
            Log.i(TAG, String.format("onError %s", e.message))
        }
    }
}
