/*
 * Compiles and links the main and external GL programs, and binds the main program's textures and
 * projection per frame. initGL links both programs, gets uniform locations, and fixes each sampler
 * of the main program to its texture unit once. use then sets the projection, blending and the
 * four unit bindings, and useExternal only switches programs, leaving the external uniforms to the
 * caller. Compile and link errors go to Diag with the info log, and the ids are returned either
 * way.
 */
package com.jalnonia

import android.opengl.GLES30
import android.opengl.Matrix

/**
 * The two GL programs the app draws with.
 *
 * Main program ([use]): the [QuadBatch] vertex layout (position, uv, colour, layer) and a texture
 * picked per quad by its layer: -3 the SDF glyph texture (unit [UNIT_SDF], single channel distance
 * field, tinted), -2 the cover texture (unit [UNIT_COVER]), -1 the video texture (unit [UNIT_VIDEO]),
 * 0 and up that layer of the texture array (unit [UNIT_ARRAY]). Colours multiply the texel.
 *
 * External program ([useExternal]): samples an OES texture through a texture matrix, for
 * [VideoBlit]; the caller sets [uProjExt], [uTexMatExt] and [uTexExt].
 */
class ShaderProgram {
    var program = 0
        private set
    var programExt = 0
        private set
    private var uProj = 0
    var uProjExt = 0
        private set
    var uTexMatExt = 0
        private set
    var uTexExt = 0
        private set
    /**
     * Projection matrix recomputed by each use call instead of allocating a new one.
     */
    private val proj = FloatArray(16)

    /** Compiles both programs; call again after a GL context loss. */
    fun initGL() {
        program = link(VERT, FRAG)
        uProj = GLES30.glGetUniformLocation(program, "uProj")
        // glUniform1i writes to the program in use, so the program is made current first. Sampler
        // units stay with the program, so they are set only here.
        GLES30.glUseProgram(program)
        GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "uArray"), UNIT_ARRAY)
        GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "uSdf"), UNIT_SDF)
        GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "uCover"), UNIT_COVER)
        GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "uVideo"), UNIT_VIDEO)
        programExt = link(VERT_EXT, FRAG_EXT)
        uProjExt = GLES30.glGetUniformLocation(programExt, "uProj")
        uTexMatExt = GLES30.glGetUniformLocation(programExt, "uTexMat")
        uTexExt = GLES30.glGetUniformLocation(programExt, "uTex")
    }

    /**
     * Main program with a y-down pixel projection of w×h, alpha blending, and the textures bound
     * to their units. Leaves [UNIT_COVER] active, so screens that bind the cover texture to
     * upload into it leave the other units as they are.
     */
    fun use(w: Float, h: Float, arrayTex: Int, sdfTex: Int, coverTex: Int, videoTex: Int) {
        GLES30.glUseProgram(program)
        // Setting bottom = h and top = 0 flips y, so pixel (0,0) is the top-left corner and (w,h)
        // maps to clip (1,−1).
        Matrix.orthoM(proj, 0, 0f, w, h, 0f, -1f, 1f)
        GLES30.glUniformMatrix4fv(uProj, 1, false, proj, 0)
        GLES30.glEnable(GLES30.GL_BLEND)
        // Blending uses straight (non-premultiplied) alpha: each fragment's colour is weighted by
        // its own alpha.
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + UNIT_ARRAY)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, arrayTex)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + UNIT_SDF)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, sdfTex)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + UNIT_VIDEO)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, videoTex)
        // The cover unit is activated last on purpose, so it stays the active unit.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + UNIT_COVER)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, coverTex)
    }

    fun useExternal() { GLES30.glUseProgram(programExt) }

    private fun link(vs: String, fs: String): Int {
        val p = GLES30.glCreateProgram()
        GLES30.glAttachShader(p, compile(GLES30.GL_VERTEX_SHADER, vs))
        GLES30.glAttachShader(p, compile(GLES30.GL_FRAGMENT_SHADER, fs))
        GLES30.glLinkProgram(p)
        val ok = IntArray(1)
        GLES30.glGetProgramiv(p, GLES30.GL_LINK_STATUS, ok, 0)
        // The link status is checked only for a program id that was created.
        if (p != 0 && ok[0] == 0) Diag.report("gl:link", null, GLES30.glGetProgramInfoLog(p) ?: "")
        return p
    }

    private fun compile(type: Int, src: String): Int {
        val s = GLES30.glCreateShader(type)
        GLES30.glShaderSource(s, src)
        GLES30.glCompileShader(s)
        val ok = IntArray(1)
        GLES30.glGetShaderiv(s, GLES30.GL_COMPILE_STATUS, ok, 0)
        if (s != 0 && ok[0] == 0) Diag.report("gl:shader", null, GLES30.glGetShaderInfoLog(s) ?: "")
        return s
    }

    /**
     * Texture units shared by ShaderProgram, TextureArray, ThumbnailAtlas and VideoSurface. Each
     * owner binds its texture to its own unit.
     */
    companion object {
        const val UNIT_ARRAY = 0
        const val UNIT_SDF = 1
        const val UNIT_COVER = 2
        const val UNIT_VIDEO = 3

        /**
         * vLayer is flat, so it arrives at every fragment as written, without being interpolated.
         */
        private const val VERT = """#version 300 es
layout(location = 0) in vec2 aPos;
layout(location = 1) in vec2 aUv;
layout(location = 2) in vec4 aColor;
layout(location = 3) in float aLayer;
uniform mat4 uProj;
out vec2 vUv;
out vec4 vColor;
flat out float vLayer;
void main() {
    vUv = aUv; vColor = aColor; vLayer = aLayer;
    gl_Position = uProj * vec4(aPos, 0.0, 1.0);
}
"""
        /**
         * The branch limits lie halfway between −3, −2, −1 and 0, so small float error still picks
         * the right texture, and floor(vLayer + 0.5) rounds to the nearest array layer. SDF alpha
         * is a smoothstep around the 0.5 edge with half-width max(fwidth·0.7, 0.02); d = 0.5 gives
         * half of vColor.a.
         */
        private const val FRAG = """#version 300 es
precision mediump float;
precision mediump sampler2DArray;
in vec2 vUv;
in vec4 vColor;
flat in float vLayer;
uniform sampler2DArray uArray;
uniform sampler2D uSdf;
uniform sampler2D uCover;
uniform sampler2D uVideo;
out vec4 outColor;
void main() {
    if (vLayer < -2.5) {
        float d = texture(uSdf, vUv).r;
        float w = max(fwidth(d) * 0.7, 0.02);
        outColor = vec4(vColor.rgb, vColor.a * smoothstep(0.5 - w, 0.5 + w, d));
    } else if (vLayer < -1.5) {
        outColor = texture(uCover, vUv) * vColor;
    } else if (vLayer < -0.5) {
        outColor = texture(uVideo, vUv) * vColor;
    } else {
        outColor = texture(uArray, vec3(vUv, floor(vLayer + 0.5))) * vColor;
    }
}
"""
        /**
         * Reads only attributes 0 and 1, so QuadBatch's colour and layer are ignored. uTexMat maps
         * the quad's UV into the frame region of the external image.
         */
        private const val VERT_EXT = """#version 300 es
layout(location = 0) in vec2 aPos;
layout(location = 1) in vec2 aUv;
uniform mat4 uProj;
uniform mat4 uTexMat;
out vec2 vUv;
void main() {
    vUv = (uTexMat * vec4(aUv, 0.0, 1.0)).xy;
    gl_Position = uProj * vec4(aPos, 0.0, 1.0);
}
"""
        /**
         * Samples the OES image directly, with no tint, which needs the external-image ESSL3
         * extension.
         */
        private const val FRAG_EXT = """#version 300 es
#extension GL_OES_EGL_image_external_essl3 : require
precision mediump float;
in vec2 vUv;
uniform samplerExternalOES uTex;
out vec4 outColor;
void main() { outColor = texture(uTex, vUv); }
"""
    }
}
