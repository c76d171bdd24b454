/*
 * Records quads between calls to begin, then turns each into four vertices and streams them to the
 * GPU in chunks of at most capacity quads. record packs REC floats per quad into a growable array,
 * and quads rebuilds Quad objects from that array. flush runs fillVertices for each quad of a
 * chunk into vtmp, copies vtmp into the direct buffer verts, then makes one glBufferSubData and
 * one glDrawElements per chunk. flush does nothing until initGL has made the vertex array object.
 */
package com.jalnonia

import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer

/**
 * Collects textured, tinted quads for one frame and draws them in [flush].
 *
 * Quads are kept on the CPU side (growing past [capacity] as needed) from [begin] until the next
 * [begin], so what a frame drew can be read back with [quads] even after [flush]. GL is touched
 * only in [initGL] and [flush], with whatever program and textures the caller has bound; the GPU
 * buffer holds [capacity] quads and a larger frame is drawn in several calls.
 *
 * `layer` picks the texture in the main shader (see [ShaderProgram]): -3 SDF glyphs, -2 the cover
 * texture, -1 the video texture, 0 and up a layer of the [TextureArray].
 */
class QuadBatch(private val capacity: Int) {

    /** One recorded quad, as the caller passed it. */
    data class Quad(
        val x: Float, val y: Float, val w: Float, val h: Float,
        val u0: Float, val v0: Float, val u1: Float, val v1: Float,
        val r: Float, val g: Float, val b: Float, val a: Float,
        val layer: Float, val rotation: Float, val rot90: Boolean,
    )

    /**
     * REC floats per recorded quad, with room for 256 quads at first. record doubles the array
     * when it fills and nothing shrinks it, so a large frame keeps that memory.
     */
    private var rec = FloatArray(REC * 256)
    /**
     * Number of quads recorded since begin, and the read limit for rec: floats past count * REC
     * are left over from earlier frames.
     */
    private var count = 0

    // GL side (0 until initGL)
    private var vao = 0
    /**
     * Holds one chunk's vertices, rewritten on every draw; ebo holds the fixed index pattern.
     */
    private var vbo = 0
    private var ebo = 0
    /**
     * Staging bytes for one chunk: capacity quads × 4 vertices × VERT floats × 4 bytes. For
     * example, capacity 1000 gives 144000 bytes. It is direct and in native order so GL can read
     * it.
     */
    private val verts: FloatBuffer = ByteBuffer.allocateDirect(capacity * 4 * VERT * 4)
        .order(ByteOrder.nativeOrder()).asFloatBuffer()
    /**
     * fillVertices writes here first, and flush then copies the whole chunk into verts with one
     * bulk put.
     */
    private val vtmp = FloatArray(capacity * 4 * VERT)

    /** Creates the vertex array and buffers; call again after a GL context loss. */
    fun initGL() {
        val ids = IntArray(2)
        GLES30.glGenVertexArrays(1, ids, 0); vao = ids[0]
        GLES30.glGenBuffers(2, ids, 0); vbo = ids[0]; ebo = ids[1]
        GLES30.glBindVertexArray(vao)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo)
        // Reserves space for one full chunk without sending data; flush fills it with
        // glBufferSubData.
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, capacity * 4 * VERT * 4, null, GLES30.GL_DYNAMIC_DRAW)
        // The stride is 36 bytes. The byte offsets 0, 8, 16 and 32 follow the x, y, u, v, r, g, b,
        // a, layer order that fillVertices writes, and locations 0 to 3 match the shader's layout
        // qualifiers.
        val stride = VERT * 4
        GLES30.glEnableVertexAttribArray(0)
        GLES30.glVertexAttribPointer(0, 2, GLES30.GL_FLOAT, false, stride, 0)      // position
        GLES30.glEnableVertexAttribArray(1)
        GLES30.glVertexAttribPointer(1, 2, GLES30.GL_FLOAT, false, stride, 8)      // uv
        GLES30.glEnableVertexAttribArray(2)
        GLES30.glVertexAttribPointer(2, 4, GLES30.GL_FLOAT, false, stride, 16)     // colour
        GLES30.glEnableVertexAttribArray(3)
        GLES30.glVertexAttribPointer(3, 1, GLES30.GL_FLOAT, false, stride, 32)     // layer
        // Two triangles per quad, the same index pattern for every quad.
        val idx = ShortArray(capacity * 6)
        // Quad q uses vertices 4q..4q+3 as the triangles TL-TR-BR and TL-BR-BL; for q = 1 that is
        // 4,5,6,4,6,7. Indices are 16-bit, so 4·capacity must fit in 0..65535, which means
        // capacity ≤ 16384.
        for (q in 0 until capacity) {
            val v = (q * 4).toShort(); val o = q * 6
            idx[o] = v; idx[o + 1] = (v + 1).toShort(); idx[o + 2] = (v + 2).toShort()
            idx[o + 3] = v; idx[o + 4] = (v + 2).toShort(); idx[o + 5] = (v + 3).toShort()
        }
        val ib: ShortBuffer = ByteBuffer.allocateDirect(idx.size * 2).order(ByteOrder.nativeOrder()).asShortBuffer()
        // Rewinds the buffer so GL reads the indices from the start.
        ib.put(idx).position(0)
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, ebo)
        // The element buffer is bound while the VAO is bound, so the VAO remembers it and flush
        // only has to bind the VAO.
        GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, idx.size * 2, ib, GLES30.GL_STATIC_DRAW)
        // Unbinds the VAO so later buffer binds elsewhere cannot change it.
        GLES30.glBindVertexArray(0)
    }

    /** Starts a frame: forgets the quads of the previous one. */
    fun begin() { count = 0 }

    /**
     * rotation is in degrees about the quad's centre. By default the quad is opaque white on layer
     * 0.
     */
    fun addQuad(
        x: Float, y: Float, w: Float, h: Float,
        u0: Float, v0: Float, u1: Float, v1: Float,
        r: Float = 1f, g: Float = 1f, b: Float = 1f, a: Float = 1f,
        layer: Float = 0f, rotation: Float = 0f,
    ) = record(x, y, w, h, u0, v0, u1, v1, r, g, b, a, layer, rotation, 0f)

    /** A quad whose texture is turned 90° clockwise inside the box: the texture's top edge
     *  runs down the box's right side (vertical text). */
    fun addQuadRot90(
        x: Float, y: Float, w: Float, h: Float,
        u0: Float, v0: Float, u1: Float, v1: Float,
        r: Float, g: Float, b: Float, a: Float, layer: Float,
    ) = record(x, y, w, h, u0, v0, u1, v1, r, g, b, a, layer, 0f, 1f)

    private fun record(x: Float, y: Float, w: Float, h: Float, u0: Float, v0: Float, u1: Float, v1: Float,
                       r: Float, g: Float, b: Float, a: Float, layer: Float, rotation: Float, rot90: Float) {
        // Doubles the array when the next quad would not fit: the 257th quad grows it from 3840 to
        // 7680 floats.
        if ((count + 1) * REC > rec.size) rec = rec.copyOf(rec.size * 2)
        val o = count * REC
        rec[o] = x; rec[o + 1] = y; rec[o + 2] = w; rec[o + 3] = h
        rec[o + 4] = u0; rec[o + 5] = v0; rec[o + 6] = u1; rec[o + 7] = v1
        rec[o + 8] = r; rec[o + 9] = g; rec[o + 10] = b; rec[o + 11] = a
        rec[o + 12] = layer; rec[o + 13] = rotation; rec[o + 14] = rot90
        count++
    }

    /** Number of quads added since [begin]. */
    fun quadCount(): Int = count

    /** The quads added since [begin], in drawing order. */
    fun quads(): List<Quad> = List(count) { i ->
        val o = i * REC
        Quad(rec[o], rec[o + 1], rec[o + 2], rec[o + 3], rec[o + 4], rec[o + 5], rec[o + 6], rec[o + 7],
            rec[o + 8], rec[o + 9], rec[o + 10], rec[o + 11], rec[o + 12], rec[o + 13], rec[o + 14] != 0f)
    }

    /** Draws the recorded quads with the bound program and textures. The record is kept. */
    fun flush() {
        // Makes no GL calls before initGL or when nothing was recorded.
        if (vao == 0 || count == 0) return
        GLES30.glBindVertexArray(vao)
        // The array-buffer binding is not part of VAO state, so it has to be bound for
        // glBufferSubData to reach vbo.
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo)
        var start = 0
        while (start < count) {
            // Chunk size: with capacity 500 and count 1200, the chunks are 500, 500 and 200.
            val n = minOf(capacity, count - start)
            for (i in 0 until n) fillVertices(start + i, i * 4 * VERT)
            // The position is reset before the put so it writes from 0, and after it so GL reads
            // from 0.
            verts.position(0); verts.put(vtmp, 0, n * 4 * VERT); verts.position(0)
            GLES30.glBufferSubData(GLES30.GL_ARRAY_BUFFER, 0, n * 4 * VERT * 4, verts)
            // Every chunk starts at vertex 0 of vbo, so the same indices from offset 0 fit each
            // chunk.
            GLES30.glDrawElements(GLES30.GL_TRIANGLES, n * 6, GLES30.GL_UNSIGNED_SHORT, 0)
            start += n
        }
        GLES30.glBindVertexArray(0)
    }

    // Corner order: top-left, top-right, bottom-right, bottom-left.
    private fun fillVertices(q: Int, out: Int) {
        val o = q * REC
        val x = rec[o]; val y = rec[o + 1]; val w = rec[o + 2]; val h = rec[o + 3]
        val u0 = rec[o + 4]; val v0 = rec[o + 5]; val u1 = rec[o + 6]; val v1 = rec[o + 7]
        val rot = rec[o + 13]; val side = rec[o + 14] != 0f
        val px = floatArrayOf(x, x + w, x + w, x)
        val py = floatArrayOf(y, y, y + h, y + h)
        // Only a nonzero rotation moves the corners away from the axis-aligned box.
        if (rot != 0f) {
            // Turn the corners about the quad's centre (degrees, clockwise on a y-down screen).
            val cx = x + w / 2f; val cy = y + h / 2f
            val rad = Math.toRadians(rot.toDouble())
            val c = Math.cos(rad).toFloat(); val s = Math.sin(rad).toFloat()
            for (k in 0..3) {
                val dx = px[k] - cx; val dy = py[k] - cy
                // Standard 2D rotation. At 90° (c = 0, s = 1) the top-left offset (−w/2, −h/2)
                // becomes (h/2, −w/2), so the corner moves to the upper right, which is clockwise
                // on a y-down screen.
                px[k] = cx + dx * c - dy * s; py[k] = cy + dx * s + dy * c
            }
        }
        // With rot90, the corners TL, TR, BR, BL get (u0,v1), (u0,v0), (u1,v0), (u1,v1). The
        // texture's v0 edge lands on the right side and its u0 edge along the top.
        val us = if (side) floatArrayOf(u0, u0, u1, u1) else floatArrayOf(u0, u1, u1, u0)
        val vs = if (side) floatArrayOf(v1, v0, v0, v1) else floatArrayOf(v0, v0, v1, v1)
        for (k in 0..3) {
            val d = out + k * VERT
            vtmp[d] = px[k]; vtmp[d + 1] = py[k]; vtmp[d + 2] = us[k]; vtmp[d + 3] = vs[k]
            // The colour and layer are copied unchanged to all four corners, so the quad is tinted
            // flat and the shader's flat layer is exact.
            vtmp[d + 4] = rec[o + 8]; vtmp[d + 5] = rec[o + 9]; vtmp[d + 6] = rec[o + 10]; vtmp[d + 7] = rec[o + 11]
            vtmp[d + 8] = rec[o + 12]
        }
    }

    private companion object {
        const val REC = 15   // floats recorded per quad
        const val VERT = 9   // floats per vertex: x, y, u, v, r, g, b, a, layer
    }
}
