/*
 * Feeds decoded video into GL and tracks which frame is current. The lazy SurfaceTexture and
 * Surface can be created before any GL context; initGL makes the OES and RGB textures and attaches
 * the SurfaceTexture to the OES one. The frame listener sets a volatile flag, and update checks
 * it, latches the frame, copies the transform matrix and counts the frame.
 */
package com.jalnonia

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES30
import android.opengl.Matrix
import android.view.Surface

/**
 * Where the player's video frames land: a [SurfaceTexture] on an external-OES texture
 * ([oesTextureId]) behind [surface] (handed to ExoPlayer), plus the RGB texture of side
 * [fboCapacity] ([rgbTextureId]) that [VideoBlit] renders each new frame into.
 *
 * The SurfaceTexture is made detached, so [surface] exists before GL does and outlives a GL
 * context; [initGL] attaches it to a fresh OES texture. [update] (GL thread, once a frame) latches
 * a new frame, bumping [frameSerial] and refreshing [transformMatrix].
 */
class VideoSurface(val fboCapacity: Int = 2048) {
    var oesTextureId = 0
        private set
    var rgbTextureId = 0
        private set
    /**
     * Set by update and cleared by initGL and reset; volatile because threads other than the GL
     * thread may read it.
     */
    @Volatile var frameReady = false
        private set
    var frameSerial = 0L
        private set
    val transformMatrix = FloatArray(16).also { Matrix.setIdentityM(it, 0) }

    /**
     * Set by the frame-available callback, which may run on another thread, and read on the GL
     * thread.
     */
    @Volatile private var available = false
    private val texture: SurfaceTexture by lazy {
        SurfaceTexture(false).apply { setOnFrameAvailableListener { available = true } }
    }
    val surface: Surface by lazy { Surface(texture) }

    /** Makes both textures and attaches the SurfaceTexture to the OES one. GL thread. */
    fun initGL() {
        val ids = IntArray(2)
        GLES30.glGenTextures(2, ids, 0)
        oesTextureId = ids[0]; rgbTextureId = ids[1]
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId)
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + ShaderProgram.UNIT_VIDEO)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, rgbTextureId)
        // Reserves the RGB texture with no data, for VideoBlit to render into.
        GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, fboCapacity, fboCapacity, 0,
            GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + ShaderProgram.UNIT_COVER)
        try {
            // Attaching fails if the SurfaceTexture is still attached, so it is detached first;
            // the error when it was not attached is ignored.
            try { texture.detachFromGLContext() } catch (_: Exception) {}
            texture.attachToGLContext(oesTextureId)
        } catch (e: Exception) {
            Diag.report("video:attach", e)
        }
        // The new OES texture has no frame until update latches one.
        frameReady = false
    }

    /** Latches the newest frame, if one arrived. GL thread, once a frame. */
    fun update() {
        if (!available || oesTextureId == 0) return
        // Cleared before latching, so a frame that arrives during updateTexImage sets the flag
        // again for the next call.
        available = false
        try {
            texture.updateTexImage()
            // Refreshed with every latch, because the frame's crop and orientation can change
            // between frames.
            texture.getTransformMatrix(transformMatrix)
            // Lets callers tell a new frame from the one they already drew.
            frameSerial++
            frameReady = true
        } catch (e: Exception) {
            Diag.report("video:update", e)
        }
    }

    /** Forgets the last frame (a new video starts). */
    fun reset() { frameReady = false }

    /**
     * Binds to whichever texture unit is active at the time.
     */
    fun bindOes() { GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId) }
}
