/*
 * Forwards calls one-to-one to GLES20 and GLES30 under the names render code uses, keeping little
 * state of its own. viewport caches what setViewport last set, for viewportWidth and
 * viewportHeight, and debugMode decides whether debugTrace polls errors. A pass calls setState
 * before drawing and restoreState after, with depthState singled out by identity. Each call needs
 * a current GL context on the calling thread.
 */
package app.render

import android.opengl.EGL14
import android.opengl.GLES20
import android.opengl.GLES30
import android.util.Log
import java.nio.Buffer
import render.SurfaceState

/**
 * Static wrapper of OpenGL ES (GLES20, and GLES30 for vertex arrays, instancing and float formats).
 */
object GL {
    /**
     * The 16F and 32F formats come from GLES30 and need an OpenGL ES 3.0 context.
     */
    const val ARRAY_BUFFER = GLES20.GL_ARRAY_BUFFER
    const val FLOAT = GLES20.GL_FLOAT
    const val TRUE = GLES20.GL_TRUE
    const val VERTEX_SHADER = GLES20.GL_VERTEX_SHADER
    const val FRAGMENT_SHADER = GLES20.GL_FRAGMENT_SHADER
    const val COMPILE_STATUS = GLES20.GL_COMPILE_STATUS
    const val LINK_STATUS = GLES20.GL_LINK_STATUS
    const val TRIANGLE_STRIP = GLES20.GL_TRIANGLE_STRIP
    const val STATIC_DRAW = GLES20.GL_STATIC_DRAW
    const val RGB565 = GLES20.GL_RGB565
    const val R16F = GLES30.GL_R16F
    const val RG16F = GLES30.GL_RG16F
    const val RGB16F = GLES30.GL_RGB16F
    const val RGBA16F = GLES30.GL_RGBA16F
    const val R32F = GLES30.GL_R32F
    const val RG32F = GLES30.GL_RG32F
    const val RGB32F = GLES30.GL_RGB32F
    const val RGBA32F = GLES30.GL_RGBA32F

    const val arrayBuffer = ARRAY_BUFFER
    const val floatType = FLOAT
    const val noError = GLES20.GL_NO_ERROR
    const val versionId = GLES20.GL_VERSION
    const val extensionsId = GLES20.GL_EXTENSIONS
    const val maxTextureSizeId = GLES20.GL_MAX_TEXTURE_SIZE

    // GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT
    const val maxAnisotropyId = 0x84FF
    /**
     * These factors blend as src + dst * (1 - srcAlpha), so source colors are expected to be
     * multiplied by their alpha already.
     */
    const val srcBlend = GLES20.GL_ONE
    const val dstBlend = GLES20.GL_ONE_MINUS_SRC_ALPHA

    /**
     * While false, debugTrace skips glGetError, so error flags stay set for the next check.
     */
    var debugMode = false

    /** The viewport last set through setViewport: x, y, width, height. */
    val viewport = IntArray(4)

    /** Capabilities that a drawing pass switches on; applyState switches the others off. */
    class State(val blend: Boolean)

    /**
     * Shared instances: setState and restoreState test depthState by identity, so a new
     * State(blend = false) acts like defaultState.
     */
    val defaultState = State(blend = false)
    val blendState = State(blend = true)

    /**
     * Sets blending fully each time, on with srcBlend and dstBlend or off, whatever was enabled
     * before.
     */
    fun applyState(state: State) {
        if (state.blend) {
            GLES20.glEnable(GLES20.GL_BLEND)
            GLES20.glBlendFunc(srcBlend, dstBlend)
        } else {
            GLES20.glDisable(GLES20.GL_BLEND)
        }
    }

    /**
     * Captures the EGL context current on the calling thread, EGL14.EGL_NO_CONTEXT when there is
     * none.
     */
    fun createSurfaceState(): SurfaceState = SurfaceState(EGL14.eglGetCurrentContext())

    fun log(message: String) {
        Log.i("GL", message)
    }

    /**
     * glGetError returns and clears one error flag, so this also consumes it; with several set,
     * each call reports one.
     */
    fun checkError(message: String): Int {
        val error = GLES20.glGetError()
        if (error != noError) Log.e("GL", "$message, error=$error")
        return error
    }

    fun debugTrace(message: String) {
        if (!debugMode) return
        checkError(message)
    }

    fun getError(): Int = GLES20.glGetError()

    fun getString(id: Int): String? = GLES20.glGetString(id)

    /**
     * Results are written from index 0; the array must hold every value returned, e.g. four for
     * GL_VIEWPORT.
     */
    fun getIntegerv(id: Int, result: IntArray) = GLES20.glGetIntegerv(id, result, 0)

    fun getFloatv(id: Int, result: FloatArray) = GLES20.glGetFloatv(id, result, 0)

    fun textureTarget(): Int = GLES20.GL_TEXTURE_2D

    fun pixelFormat(): Int = GLES20.GL_RGBA

    fun pixelType(): Int = GLES20.GL_UNSIGNED_BYTE

    /**
     * Cached before the GL call so viewportWidth and viewportHeight read it without a glGet; a
     * viewport set straight through GLES20 is not seen there.
     */
    fun setViewport(x: Int, y: Int, width: Int, height: Int) {
        viewport[0] = x
        viewport[1] = y
        viewport[2] = width
        viewport[3] = height
        GLES20.glViewport(x, y, width, height)
    }

    fun setViewport(v: IntArray) = setViewport(v[0], v[1], v[2], v[3])

    fun setClearColor(r: Float, g: Float, b: Float, a: Float) = GLES20.glClearColor(r, g, b, a)

    fun setBlendFunc(src: Int, dst: Int) = GLES20.glBlendFunc(src, dst)

    /** unit is the index of the texture unit, 0 for GL_TEXTURE0. */
    fun activeTexture(unit: Int) = GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)

    fun genBuffers(n: Int, ids: IntArray) = GLES20.glGenBuffers(n, ids, 0)

    fun deleteBuffers(n: Int, ids: IntArray) = GLES20.glDeleteBuffers(n, ids, 0)

    /**
     * A name from genBuffers counts as a buffer only once it has been bound.
     */
    fun isBuffer(id: Int): Boolean = GLES20.glIsBuffer(id)

    fun bindBuffer(target: Int, id: Int) = GLES20.glBindBuffer(target, id)

    /** Unbinds the buffer of the target, so that attributes read client memory. */
    fun bindBuffer(target: Int) = GLES20.glBindBuffer(target, 0)

    fun bufferData(target: Int, size: Int, data: Buffer, usage: Int) = GLES20.glBufferData(target, size, data, usage)

    /**
     * position(0) rewinds the vertex data so GL copies from its first float; size is in bytes, so
     * 12 floats need 48.
     */
    fun bufferData(target: Int, size: Int, data: FloatVertexBuffer, usage: Int) = bufferData(target, size, data.position(0), usage)

    fun genVertexArrays(n: Int, ids: IntArray) = GLES30.glGenVertexArrays(n, ids, 0)

    fun deleteVertexArrays(n: Int, ids: IntArray) = GLES30.glDeleteVertexArrays(n, ids, 0)

    fun isVertexArray(id: Int): Boolean = GLES30.glIsVertexArray(id)

    fun bindVertexArray(id: Int) = GLES30.glBindVertexArray(id)

    fun enableVertexAttribArray(index: Int) = GLES20.glEnableVertexAttribArray(index)

    fun disableVertexAttribArray(index: Int) = GLES20.glDisableVertexAttribArray(index)

    /** Client-side attribute; offset counts floats from the start of the buffer. */
    fun vertexAttribPointer(index: Int, size: Int, type: Int, normalized: Boolean, stride: Int, buffer: FloatVertexBuffer, offset: Int) {
        // position(offset) moves the float buffer, so GL reads from that float on while stride
        // stays in bytes: offset 2 with stride 16 starts 8 bytes into each 16-byte vertex.
        GLES20.glVertexAttribPointer(index, size, type, normalized, stride, buffer.position(offset))
    }

    /** Attribute of the bound vertex buffer object; offset counts bytes. */
    fun vertexAttribPointerBytes(index: Int, size: Int, type: Int, normalized: Boolean, stride: Int, buffer: Buffer, offset: Int) {
        // The int overload makes GL read offset as bytes into the buffer bound to ARRAY_BUFFER, so
        // that buffer must be bound first.
        GLES20.glVertexAttribPointer(index, size, type, normalized, stride, offset)
    }

    fun vertexAttribPointerBytes(index: Int, size: Int, type: Int, normalized: Boolean, stride: Int, buffer: FloatVertexBuffer, offset: Int) {
        GLES20.glVertexAttribPointer(index, size, type, normalized, stride, offset)
    }

    fun drawArrays(mode: Int, first: Int, count: Int) = GLES20.glDrawArrays(mode, first, count)

    fun drawArraysInstanced(mode: Int, first: Int, count: Int, instances: Int) =
        GLES30.glDrawArraysInstanced(mode, first, count, instances)

    /**
     * Returns 0 when no shader object could be created.
     */
    fun createShader(type: Int): Int = GLES20.glCreateShader(type)

    fun shaderSource(shader: Int, source: String) = GLES20.glShaderSource(shader, source)

    /**
     * Compiling raises no GL error on bad source; read COMPILE_STATUS with getShaderiv and the
     * text with getShaderInfoLog.
     */
    fun compileShader(shader: Int) = GLES20.glCompileShader(shader)

    fun getShaderiv(shader: Int, name: Int, result: IntArray, offset: Int) = GLES20.glGetShaderiv(shader, name, result, offset)

    fun getShaderInfoLog(shader: Int): String = GLES20.glGetShaderInfoLog(shader)

    /**
     * A shader still attached to a program is only flagged, and freed once no program holds it.
     */
    fun deleteShader(shader: Int) = GLES20.glDeleteShader(shader)

    fun createProgram(): Int = GLES20.glCreateProgram()

    fun attachShader(program: Int, shader: Int) = GLES20.glAttachShader(program, shader)

    /**
     * Takes effect at the next linkProgram, so it must come before linking.
     */
    fun bindAttribLocation(program: Int, index: Int, name: String) = GLES20.glBindAttribLocation(program, index, name)

    fun linkProgram(program: Int) = GLES20.glLinkProgram(program)

    fun getProgramiv(program: Int, name: Int, result: IntArray, offset: Int) = GLES20.glGetProgramiv(program, name, result, offset)

    fun getProgramInfoLog(program: Int): String = GLES20.glGetProgramInfoLog(program)

    fun deleteProgram(program: Int) = GLES20.glDeleteProgram(program)

    fun useProgram(program: Int) = GLES20.glUseProgram(program)

    /**
     * Returns -1 for a name that is not an active uniform; uniform calls at -1 are ignored without
     * error.
     */
    fun getUniformLocation(program: Int, name: String): Int = GLES20.glGetUniformLocation(program, name)

    /**
     * For a sampler the value is the texture unit index, 0 for GL_TEXTURE0.
     */
    fun uniform1i(location: Int, value: Int) = GLES20.glUniform1i(location, value)

    fun uniform1f(location: Int, value: Float) = GLES20.glUniform1f(location, value)

    /**
     * count is in vectors: count 3 reads six floats from offset on.
     */
    fun uniform2fv(location: Int, count: Int, value: FloatArray, offset: Int) = GLES20.glUniform2fv(location, count, value, offset)

    fun uniform3fv(location: Int, count: Int, value: FloatArray, offset: Int) = GLES20.glUniform3fv(location, count, value, offset)

    fun uniform4fv(location: Int, count: Int, value: FloatArray, offset: Int) = GLES20.glUniform4fv(location, count, value, offset)

    /**
     * OpenGL ES 2.0 requires transpose to be false.
     */
    fun uniformMatrix2fv(location: Int, count: Int, transpose: Boolean, value: FloatArray, offset: Int) =
        GLES20.glUniformMatrix2fv(location, count, transpose, value, offset)

    // ShaderProgram.setMatrix3's callers all hand over a column-major 4x4, a mat4 in the shaders
    fun uniformMatrix3fv(location: Int, count: Int, transpose: Boolean, value: FloatArray, offset: Int) =
        GLES20.glUniformMatrix4fv(location, count, transpose, value, offset)

    // Capabilities, factors and types under the names their callers use
    const val BLEND = GLES20.GL_BLEND
    const val blend = BLEND
    const val depthTest = GLES20.GL_DEPTH_TEST
    const val cullFace = GLES20.GL_CULL_FACE
    const val TRIANGLES = GLES20.GL_TRIANGLES
    const val triangleMode = TRIANGLES
    const val UNSIGNED_SHORT = GLES20.GL_UNSIGNED_SHORT
    const val unsignedShortType = UNSIGNED_SHORT
    const val SRC_FACTOR = srcBlend
    const val DST_FACTOR = dstBlend
    const val blendSrc = srcBlend
    const val blendDst = dstBlend
    /**
     * Buffer id 0 is no buffer object; with it bound, attribute pointers read client memory.
     */
    const val arrayBufferHandle = 0

    fun floatType(): Int = FLOAT
    fun getFloatType(): Int = FLOAT
    fun triangleMode(): Int = TRIANGLES
    fun getTriangles(): Int = TRIANGLES
    fun shortType(): Int = UNSIGNED_SHORT
    fun getUnsignedShortType(): Int = UNSIGNED_SHORT
    fun getBlend(): Int = BLEND
    fun getScissorTest(): Int = GLES20.GL_SCISSOR_TEST
    fun getStencilTest(): Int = GLES20.GL_STENCIL_TEST
    fun getStencilAlways(): Int = GLES20.GL_ALWAYS
    fun getStencilEqual(): Int = GLES20.GL_EQUAL
    /**
     * All eight low bits, so tests and writes with it cover an 8-bit stencil value.
     */
    fun getStencilMask(): Int = 0xff
    fun getStencilKeep(): Int = GLES20.GL_KEEP
    fun getStencilReplace(): Int = GLES20.GL_REPLACE
    fun getBlendOne(): Int = GLES20.GL_ONE
    fun getBlendSrcAlpha(): Int = GLES20.GL_SRC_ALPHA
    fun getBlendOneMinusSrcAlpha(): Int = GLES20.GL_ONE_MINUS_SRC_ALPHA
    fun getColorBufferBit(): Int = GLES20.GL_COLOR_BUFFER_BIT
    fun getStencilBufferBit(): Int = GLES20.GL_STENCIL_BUFFER_BIT
    fun getElementArrayBuffer(): Int = GLES20.GL_ELEMENT_ARRAY_BUFFER
    fun getNoError(): Int = noError
    /**
     * Framebuffer 0 is the surface's own, bound to draw to the screen again.
     */
    fun defaultFramebuffer(): Int = 0

    /**
     * Falls back to the number when GLU has no string for the code.
     */
    fun getErrorString(code: Int): String = android.opengl.GLU.gluErrorString(code) ?: "GL error $code"

    /** A pass's own state: depth testing on, or blending on. */
    val depthState = State(blend = false)

    /**
     * depthState turns on depth testing alone and leaves blending as it is; any other state goes
     * through applyState.
     */
    fun setState(state: State) {
        if (state === depthState) GLES20.glEnable(GLES20.GL_DEPTH_TEST) else applyState(state)
    }

    /**
     * depthState turns depth testing off again; any other state resets to defaultState, so
     * blending ends off.
     */
    fun restoreState(state: State) {
        if (state === depthState) GLES20.glDisable(GLES20.GL_DEPTH_TEST) else applyState(defaultState)
    }

    fun enable(cap: Int) = GLES20.glEnable(cap)

    fun disable(cap: Int) = GLES20.glDisable(cap)

    fun isEnabled(cap: Int): Boolean = GLES20.glIsEnabled(cap)

    fun blendFunc(src: Int, dst: Int) = GLES20.glBlendFunc(src, dst)

    fun blendFuncSeparate(srcRgb: Int, dstRgb: Int, srcAlpha: Int, dstAlpha: Int) =
        GLES20.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha)

    fun clear(mask: Int) = GLES20.glClear(mask)

    fun clearColor(r: Float, g: Float, b: Float, a: Float) = GLES20.glClearColor(r, g, b, a)

    fun colorMask(r: Boolean, g: Boolean, b: Boolean, a: Boolean) = GLES20.glColorMask(r, g, b, a)

    fun scissor(x: Int, y: Int, width: Int, height: Int) = GLES20.glScissor(x, y, width, height)

    /**
     * mask is ANDed with both ref and the stored value before func compares them.
     */
    fun stencilFunc(func: Int, ref: Int, mask: Int) = GLES20.glStencilFunc(func, ref, mask)

    /** The same operation for stencil fail, depth fail and pass; ref and mask set the stencil write mask. */
    fun stencilOp(op: Int, ref: Int, mask: Int) {
        // The write mask stays in force after this call and also limits clearing the stencil
        // buffer.
        GLES20.glStencilMask(mask)
        // One op for all three cases: with REPLACE even a fragment failing the stencil test writes
        // the reference value.
        GLES20.glStencilOp(op, op, op)
    }

    fun bindFramebuffer(id: Int) = GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, id)

    fun bindArrayBuffer(id: Int) = GLES20.glBindBuffer(ARRAY_BUFFER, id)

    fun setActiveTexture(unit: Int) = activeTexture(unit)

    /**
     * Width from the last setViewport, 0 before any call.
     */
    fun viewportWidth(): Int = viewport[2]

    fun viewportHeight(): Int = viewport[3]

    fun setViewport(width: Int, height: Int) = setViewport(0, 0, width, height)

    fun setVertexAttribPointer(index: Int, size: Int, type: Int, normalized: Boolean, stride: Int, buffer: FloatVertexBuffer, offset: Int) =
        vertexAttribPointer(index, size, type, normalized, stride, buffer, offset)

    fun drawElements(mode: Int, count: Int, type: Int, indices: ShortIndexBuffer) {
        GLES20.glDrawElements(mode, count, type, indices.position(0))
    }
}
