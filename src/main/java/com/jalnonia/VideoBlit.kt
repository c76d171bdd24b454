package com.jalnonia

import android.opengl.GLES11Ext
import android.opengl.GLES30
import android.opengl.Matrix

/**
 * Re-renders the OES video texture into the RGB texture (through an FBO attached to it),
 * keeping the video's aspect ratio, and records where the video quad landed.
 *
 * A re-render only happens when [VideoSurface.frameSerial] or the output layout changed.
 * The renderer's GL state (viewport, scissor, clear color, program) is saved before the pass
 * and restored afterwards. [blit] returns `true` only when it actually rendered.
 */
class VideoBlit(private val videoSurface: VideoSurface) {

    // Output size and video layout, set by the renderer.
    var screenWidth = 0
    var screenHeight = 0
    var videoWidth = 0
    var videoHeight = 0
    var topAlign = false

    // Video quad in FBO pixel coords, plus the UV of the rendered area's right/bottom edges.
    var quadX = 0f
        private set
    var quadY = 0f
        private set
    var quadW = 0f
        private set
    var quadH = 0f
        private set
    var texU = 1f
        private set
    var texV = 1f
        private set

    // Textured-quad batch used to draw the OES source into the FBO; its GL side is set up in initGL().
    private val batch = QuadBatch(4)

    private lateinit var shader: ShaderProgram
    private var fbo = 0
    private var fboTex = 0
    private val projMatrix = FloatArray(16)

    // Gate: skip re-render when neither the source frame nor the output key changed. `frameReady`
    // is true once a blit has run and the RGB texture holds a frame.
    private var blittedSerial = -1L
    private var blittedKey = 0L
    var frameReady = false

    // Duration of the last blit that actually rendered, in milliseconds.
    var lastBlitMs = 0f
        private set

    /** GL init: store the shader, set up the batch and reset the FBO and blit state. */
    fun initGL(shader: ShaderProgram) {
        this.shader = shader
        batch.initGL()
        fbo = 0
        fboTex = 0
        blittedSerial = -1              // force a full re-render on the next blit
        blittedKey = 0
        frameReady = false
    }

    /**
     * If [VideoSurface] has a new frame or the layout changed, re-render the OES video
     * texture into the RGB FBO. Returns true if it blitted this frame.
     */
    fun blit(): Boolean {
        // Before initGL() there is no shader, so nothing can be drawn.
        if (!this::shader.isInitialized) return false
        val tex = videoSurface.rgbTextureId
        val capacity = videoSurface.fboCapacity
        // Needs the RGB texture, its capacity, the OES texture and a delivered frame.
        if (tex == 0 || capacity <= 0 || videoSurface.oesTextureId == 0 ||
            !videoSurface.frameReady) return false

        // Both output dimensions are clamped to the texture capacity, so the render never exceeds
        // the texture.
        val dstW = minOf(screenWidth, capacity)
        val dstH = minOf(screenHeight, capacity)
        if (dstW <= 0 || dstH <= 0) return false

        // Output size, video size and the top-align flag are packed into one Long (16 bits per
        // size), so a single comparison with blittedKey spots a layout change.
        val key = (dstW.toLong() shl 49) or (dstH.toLong() shl 33) or
            (videoWidth.toLong() shl 17) or (videoHeight.toLong() shl 1) or (if (topAlign) 1L else 0L)
        val serial = videoSurface.frameSerial
        // A different RGB texture id also forces a re-render, even with the same frame and layout.
        if (serial == blittedSerial && key == blittedKey && fboTex == tex) return false

        val tBlitStart = System.nanoTime()

        // (re)create the FBO when the bound color attachment changes
        if (fbo == 0 || fboTex != tex) {
            if (fbo != 0) GLES30.glDeleteFramebuffers(1, intArrayOf(fbo), 0)
            val fb = IntArray(1)
            GLES30.glGenFramebuffers(1, fb, 0)
            fbo = fb[0]; fboTex = tex
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fbo)
            GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
                GLES30.GL_TEXTURE_2D, tex, 0)
            val st = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER)
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
            if (st != GLES30.GL_FRAMEBUFFER_COMPLETE) {
                Diag.report("blit:fbo", null,
                    "framebuffer status 0x${Integer.toHexString(st)}")
                // The incomplete FBO is dropped and fbo/fboTex reset to 0, so the next blit tries
                // to create it again.
                GLES30.glDeleteFramebuffers(1, intArrayOf(fbo), 0); fbo = 0; fboTex = 0
                return false
            }
        }

        // ----- save renderer GL state -----
        val prevProgram = IntArray(1); GLES30.glGetIntegerv(GLES30.GL_CURRENT_PROGRAM, prevProgram, 0)
        val prevVp = IntArray(4); GLES30.glGetIntegerv(GLES30.GL_VIEWPORT, prevVp, 0)
        val prevScissorEnabled = GLES30.glIsEnabled(GLES30.GL_SCISSOR_TEST)
        val prevClear = FloatArray(4); GLES30.glGetFloatv(GLES30.GL_COLOR_CLEAR_VALUE, prevClear, 0)

        // Top 0 and bottom dstH make y grow downward, matching the quad coordinates below.
        Matrix.orthoM(projMatrix, 0, 0f, dstW.toFloat(), dstH.toFloat(), 0f, -1f, 1f)

        // ----- configure + draw the OES source into the FBO -----
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fbo)
        GLES30.glViewport(0, 0, dstW, dstH)
        // The scissor limits the clear to the dstW x dstH area; it is disabled again before
        // drawing.
        GLES30.glEnable(GLES30.GL_SCISSOR_TEST); GLES30.glScissor(0, 0, dstW, dstH)
        GLES30.glClearColor(0f, 0f, 0f, 0f); GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
        GLES30.glDisable(GLES30.GL_SCISSOR_TEST)

        shader.useExternal()
        GLES30.glUniformMatrix4fv(shader.uProjExt, 1, false, projMatrix, 0)
        GLES30.glUniformMatrix4fv(shader.uTexMatExt, 1, false, videoSurface.transformMatrix, 0)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glUniform1i(shader.uTexExt, 0)
        videoSurface.bindOes()

        // video aspect, fallback 4:3
        val vw = if (videoWidth > 0) videoWidth.toFloat() else 4f
        val vh = if (videoHeight > 0) videoHeight.toFloat() else 3f
        val vAspect = vw / vh
        val screenAspect = dstW.toFloat() / dstH.toFloat()

        val qWidth: Float; val qHeight: Float
        val qX: Float; val qY: Float
        // Example: 1080x1920 output, 640x480 video: 0.5625 < 1.333, so the quad is 1080x810 at y =
        // 555, or y = 0 with topAlign.
        if (screenAspect > vAspect) {  // screen wider than video: fill height, center X
            qHeight = dstH.toFloat()
            qWidth = qHeight * vAspect
            qX = (dstW - qWidth) / 2f; qY = 0f
        } else {                       // screen taller than video: fill width, top-align or center Y
            qWidth = dstW.toFloat()
            qHeight = qWidth / vAspect
            qX = 0f
            qY = if (topAlign) 0f else (dstH - qHeight) / 2f
        }
        quadX = qX; quadY = qY; quadW = qWidth; quadH = qHeight
        // UVs run (0,1) -> (1,0): v is flipped relative to the top-down projection.
        batch.begin()
        batch.addQuad(qX, qY, qWidth, qHeight, 0f, 1f, 1f, 0f, rotation = 0f)
        batch.flush()

        // Unbinds the OES texture so the renderer's later draws don't sample it.
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)

        // ----- restore renderer GL state -----
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
        GLES30.glViewport(prevVp[0], prevVp[1], prevVp[2], prevVp[3])
        // The blit always leaves scissor disabled, so it only needs re-enabling when it was on
        // before.
        if (prevScissorEnabled) GLES30.glEnable(GLES30.GL_SCISSOR_TEST)
        GLES30.glClearColor(prevClear[0], prevClear[1], prevClear[2], prevClear[3])
        GLES30.glUseProgram(prevProgram[0])

        // Only the dstW x dstH corner of the capacity-sized texture was rendered.
        texU = dstW.toFloat() / capacity.toFloat()
        texV = dstH.toFloat() / capacity.toFloat()

        // Recorded only after a full render, so an early return leaves the next call to retry.
        blittedSerial = serial; blittedKey = key
        frameReady = true
        lastBlitMs = (System.nanoTime() - tBlitStart) / 1e6f
        return true
    }
}
