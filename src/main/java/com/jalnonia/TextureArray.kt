/*
 * Allocates one fixed-size RGBA texture array and copies bitmaps into its layers. initGL makes
 * immutable storage with a single mip level, sets linear filtering and edge clamping, and writes a
 * 4×4 white block into layer 0. upload sends a bitmap's pixels to a position in a layer. Both
 * methods end with the cover unit active, as ShaderProgram.use leaves it.
 */
package com.jalnonia

import android.graphics.Bitmap
import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A GL_TEXTURE_2D_ARRAY of [layers] square RGBA layers of side [size] px, sampled by quads whose
 * layer is 0 or more. Layer 0 holds a white block at its top-left corner: solid fills point both
 * UV corners at [whiteU]/[whiteV] of [whiteLayer]. [size] is also the side of the cover texture
 * (screens pack images into it by this size).
 */
class TextureArray(val size: Int = 2048, val layers: Int = 6) {
    var textureId = 0
        private set

    val whiteLayer = 0f
    /**
     * One texel in UV, for example 1/2048 ≈ 0.00049. That lies inside the 4×4 white block, so
     * linear filtering there blends only white texels.
     */
    val whiteU = 1f / size
    val whiteV = 1f / size

    /** Creates the texture and the white block; call again after a GL context loss. */
    fun initGL() {
        val ids = IntArray(1)
        GLES30.glGenTextures(1, ids, 0); textureId = ids[0]
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + ShaderProgram.UNIT_ARRAY)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, textureId)
        // The storage is immutable, so its size and layer count are fixed; a new size needs a new
        // texture from initGL.
        GLES30.glTexStorage3D(GLES30.GL_TEXTURE_2D_ARRAY, 1, GLES30.GL_RGBA8, size, size, layers)
        for (p in intArrayOf(GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_TEXTURE_MAG_FILTER))
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, p, GLES30.GL_LINEAR)
        for (p in intArrayOf(GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_TEXTURE_WRAP_T))
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, p, GLES30.GL_CLAMP_TO_EDGE)
        // 4×4 texels × 4 bytes = 64 bytes, all 0xFF: opaque white.
        val white = ByteBuffer.allocateDirect(4 * 4 * 4).order(ByteOrder.nativeOrder())
        repeat(64) { white.put(0xFF.toByte()) }
        white.position(0)
        GLES30.glTexSubImage3D(GLES30.GL_TEXTURE_2D_ARRAY, 0, 0, 0, 0, 4, 4, 1,
            GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, white)
        // Puts the cover unit back as the active one, so later cover binds do not rebind the
        // array.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + ShaderProgram.UNIT_COVER)
    }

    /** Copies [bmp] (ARGB_8888) into [layer] at (x, y). GL thread only. */
    fun upload(layer: Int, x: Int, y: Int, bmp: Bitmap) {
        if (textureId == 0) return
        // Tightly packed rows of 4-byte pixels, which is the layout GL reads for
        // RGBA/UNSIGNED_BYTE.
        val buf = ByteBuffer.allocateDirect(bmp.width * bmp.height * 4).order(ByteOrder.nativeOrder())
        bmp.copyPixelsToBuffer(buf); buf.position(0)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + ShaderProgram.UNIT_ARRAY)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, textureId)
        GLES30.glTexSubImage3D(GLES30.GL_TEXTURE_2D_ARRAY, 0, x, y, layer, bmp.width, bmp.height, 1,
            GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buf)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + ShaderProgram.UNIT_COVER)
    }
}
