/*
 * Base for display objects drawn by their own shader. render sets up GL resources lazily through
 * doInit, then builds a 4x4 matrix from the world transform and hands it to doRender. Before that,
 * the world transform may be premultiplied by the renderer's transform, and the result is combined
 * with the projection. A surface drop clears the initialized flag, so the next render calls doInit
 * again. Disposal releases the shader through the renderer's resource cache.
 */
package rs.lib.mp.pixi

import app.render.ShaderProgram
import rs.lib.mp.event.EventListener

abstract class ShaderDrawable : DisplayObject() {
    protected var isGlInitialized: Boolean = false
    lateinit var renderer: MpPixiRenderer
    protected var shader: ShaderProgram? = null

    protected abstract fun doInit()

    /**
     * Fires drop, which removes this listener, so each init leaves exactly one registration.
     */
    private val onSurfaceDropped = object : EventListener<Any> {
        override fun onEvent(event: Any?) {
           drop()
        }
    }

    private fun drop() {
        isGlInitialized = false
        renderer.onSurfaceDropped.removeListener(onSurfaceDropped)
    }

    /**
     * Only an initialized drawable has a shader to release; the release is immediate, not
     * deferred.
     */
    override fun doDispose() {
        if (isGlInitialized) {
            renderer.resourceCache.release(shader, deferred = false)
            shader = null
            drop()
        }

    }

    protected fun requireShader(): ShaderProgram = checkNotNull(shader)

    protected abstract fun doRender(matrix:FloatArray)

    fun render(renderer: MpPixiRenderer, projection: FloatArray) {
        if (!isGlInitialized) {
            init(renderer)
        }
        //combine transform matrices
        val objectTransform = worldTransform
        var finalTransform = objectTransform
        if (renderer.transform != null) {
            finalTransform = tempTransform
            val padTransform = checkNotNull(renderer.transform)
            finalTransform[0] = padTransform[0] * objectTransform[0] + padTransform[1] * objectTransform[3]
            finalTransform[1] = padTransform[0] * objectTransform[1] + padTransform[1] * objectTransform[4]
            finalTransform[2] = padTransform[0] * objectTransform[2] + padTransform[1] * objectTransform[5] + padTransform[2]
            finalTransform[3] = padTransform[3] * objectTransform[0] + padTransform[4] * objectTransform[3]
            finalTransform[4] = padTransform[3] * objectTransform[1] + padTransform[4] * objectTransform[4]
            finalTransform[5] = padTransform[3] * objectTransform[2] + padTransform[4] * objectTransform[5] + padTransform[5]
        }
        // Expands to 4x4, transposes it and combines it with the projection, leaving the result in
        // transform4.
        MatrixUtils.toMat4(finalTransform, transform4)
        MatrixUtils.transpose(transpose, 0, transform4, 0)
        MatrixUtils.multiply(transform4, projection, transpose)
        doRender(transform4)
    }

    /**
     * The renderer stored here is the one drop and doDispose later use.
     */
    private fun init(renderer: MpPixiRenderer) {
        isGlInitialized = true
        renderer.onSurfaceDropped.addListener(onSurfaceDropped)
        this.renderer = renderer
        doInit()
    }

    private val tempTransform = MatrixUtils.createIdentity3()
    private val transpose = FloatArray(16)
    private val transform4 = FloatArray(16)
}
