/*
 * Creates one external OES texture, the kind a SurfaceTexture is built on, and returns its GL name
 * after logging it under the caller's tag. The GLES calls act on the context current on the
 * calling thread, and the texture is left bound.
 */
package com.telbelix.photon.video

import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.util.Log

object GLUtil {
    /**
     * Makes the external OES texture that a SurfaceTexture is built on and returns its name.
     */
    @JvmStatic
    fun createTextureObject(tag: String): Int {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        val texId = textures[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId)
        // Uses linear filtering both ways and clamp-to-edge wrapping, the only wrap mode external
        // textures allow.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        Log.d(tag, "createTextureObject: $texId")
        return texId
    }
}
