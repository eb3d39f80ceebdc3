/*
 * Draws falling snow as one textured quad per flake, with positions and per-flake values baked
 * once into a vertex and index buffer and moved over time by the snow_sheet shader. onInvalidate
 * drops both buffers and schedules the timer, and updateTimer rebuilds them through buildBuffers
 * only while the sheet is enabled and visible. doRender draws nothing until both buffers exist and
 * the texture has loaded. Each frame it derives a rotation and speed from the wind and feeds an
 * accumulated time value to the shader.
 */
package app.precip

import platform.Platform
import app.core2.Callback2
import app.core2.Config
import app.core2.nowMillis
import collections.emptySet
import app.render.FloatVertexBuffer
import app.render.GL
import app.render.ShortIndexBuffer
import rs.lib.mp.pixi.Texture
import rs.lib.mp.thread.DelayedAction
import random.RandomSource
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sqrt
import rs.lib.mp.pixi.setRotation
import rs.lib.mp.pixi.setVisible
import rs.lib.mp.pixi.isVisible

/**
 * Each vertex holds 7 floats, so the 28-byte stride is 7 × 4 bytes; offsets 2 and 4 match the
 * float positions of u and of the three per-flake parameters, read through attributes 0, 1 and 2.
 */
private const val FLOATS_PER_VERTEX = 7
private const val VERTEX_STRIDE = 28
private const val OFFSET_UV = 2
private const val OFFSET_PARAMS = 4
private const val ATTR_POSITION = 0
private const val ATTR_UV = 1
private const val ATTR_PARAMS = 2

/**
 * Flake size runs from SIZE_Y toward SIZE_X, and the texture is split into UV_DX columns, each
 * UV_DXR (1/16) wide.
 */
private const val SIZE_X = 8
private const val SIZE_Y = 2
private const val UV_DX = 16
private const val UV_DXR = 0.0625f

class GlSnowSheet(texture: Texture) : SnowSheet(texture) {

    private var vbo: FloatVertexBuffer? = null
    private var ibo: ShortIndexBuffer? = null

    override var scale = 1f
    /**
     * Pixel density relative to 160 dpi; it enlarges flakes and divides the flake count by its
     * square.
     */
    private var densityScale = Platform.dpi() / 160f

    private var elapsedTime = 0L
    /**
     * Time is kept in milliseconds divided by Config.scaleFactor, the same unit doRender uses.
     */
    private var lastUpdateTime = (nowMillis().toDouble() / Config.scaleFactor).toLong()
    /**
     * currentConstant is an offset that keeps uConstant continuous when the speed changes;
     * cachedConstant is the speed it was last adjusted for.
     */
    private var currentConstant = 0f
    private var cachedConstant = 0f

    private var drawableVisible = super.isVisible

    private val timer = DelayedAction(Callback2 { updateTimer() }, "SnowSheet")

    /**
     * Called by the timer; while disabled or hidden nothing is built, and turning either back on
     * invalidates again.
     */
    private fun updateTimer() {
        if (enabled && isVisible) buildBuffers()
    }

    override fun onInvalidate() {
        vbo = null
        ibo = null
        timer.schedule()
    }

    /**
     * Setting enabled to false invalidates and schedules the timer, so cancel must follow to stop
     * that rebuild before the timer is disposed.
     */
    override fun doDispose() {
        enabled = false
        timer.cancel()
        timer.dispose()
        super.doDispose()
    }

    /**
     * The shader is loaded first, and invalidate then schedules the first buffer build.
     */
    override fun doInit() {
        createProgramAndUpload()
        invalidate()
    }

    private fun createProgramAndUpload() {
        shader = renderer.shaders().load(renderer, "shaders/snow_sheet.glsl", emptySet())
    }

    private fun buildBuffers() {
        if (size == 0) return

        // Existing buffers are kept until onInvalidate clears them, so repeated timer runs do not
        // rebuild.
        if (vbo != null && ibo != null) return

        val extent = size.toFloat()
        // Flake count grows with area: size 1000, density 1 and densityScale 1 give ceil(1000000 ×
        // 0.005) = 5000 flakes, 20000 vertices and 30000 indices.
        val count = ceil((extent * extent * 0.005 * density) / (densityScale * densityScale)).toInt()
        // Four vertices per flake: x, y, u, v, random phase, speed, travel distance
        val vertexFloats = FloatArray(count * 4 * FLOATS_PER_VERTEX)
        var vi = 0

        repeat(count) {
            val rnd = RandomSource.shared.next()
            // One random value picks the texture column, the flake size and the speed: rnd 0.5
            // gives column 8 (u 0.5 to 0.5625) and, at densityScale and scale 1, a size of 2 + 6 ×
            // 0.625 = 5.75.
            val u = floor((rnd * UV_DX).toDouble()).toFloat() * UV_DXR
            val u2 = u + UV_DXR
            val size = SIZE_Y + (ceil(SIZE_X.toDouble()) - SIZE_Y).toFloat() * (0.75f * rnd + 0.25f) * densityScale * scale
            // Travel distance is the extent plus the flake's own size, and k is (0.1 + 0.7 rnd) /
            // (1000 v); with extent 1000 and rnd 0.5, v is 1005.75 and k about 4.5e-7.
            val v = size + extent
            val k = 1f / (1000 * v / (0.1f + rnd * 0.7f))

            val scale = RandomSource.shared.next()
            // The flake's x lies in [-extent/2, extent/2), centred on the sheet origin.
            val s = RandomSource.shared.next() * extent - extent / 2
            // Corners are written top-left, top-right, bottom-left, bottom-right, spanning y 0 to
            // size, with texture v 0 on top and 1 below.
            vertexFloats[vi++] = s
            vertexFloats[vi++] = 0f
            vertexFloats[vi++] = u
            vertexFloats[vi++] = 0f
            vertexFloats[vi++] = scale
            vertexFloats[vi++] = k
            vertexFloats[vi++] = v

            vertexFloats[vi++] = s + size
            vertexFloats[vi++] = 0f
            vertexFloats[vi++] = u2
            vertexFloats[vi++] = 0f
            vertexFloats[vi++] = scale
            vertexFloats[vi++] = k
            vertexFloats[vi++] = v

            vertexFloats[vi++] = s
            vertexFloats[vi++] = size
            vertexFloats[vi++] = u
            vertexFloats[vi++] = 1f
            vertexFloats[vi++] = scale
            vertexFloats[vi++] = k
            vertexFloats[vi++] = v

            vertexFloats[vi++] = s + size
            vertexFloats[vi++] = size
            vertexFloats[vi++] = u2
            vertexFloats[vi++] = 1f
            vertexFloats[vi++] = scale
            vertexFloats[vi++] = k
            vertexFloats[vi++] = v
        }

        // Two triangles per flake quad
        val indexShorts = ShortArray(count * 6)
        var ii = 0
        var base = 0

        repeat(count) {
            // Triangles (0,1,2) and (1,3,2) cover the four corners written above for this flake.
            indexShorts[ii++] = base.toShort()
            indexShorts[ii++] = (base + 1).toShort()
            indexShorts[ii++] = (base + 2).toShort()
            indexShorts[ii++] = (base + 1).toShort()
            indexShorts[ii++] = (base + 3).toShort()
            indexShorts[ii++] = (base + 2).toShort()
            base = (base + 4).toShort().toInt()
        }

        ibo = ShortIndexBuffer(indexShorts.size).also {
            it.upload(indexShorts)
            it.bind(0)
        }
        vbo = FloatVertexBuffer(vertexFloats.size).also {
            it.upload(vertexFloats)
            it.bind(0)
        }
    }

    override fun doRender(transform: FloatArray) {
        val vb = vbo ?: return
        val ib = ibo ?: return
        if (!texture.isLoaded) return
        texture.bind(0)
        val s = checkNotNull(shader)
        s.bind()
        s.setMatrix3("uMVMatrix", transform, 1)
        val gl = GL
        gl.bindFramebuffer(gl.defaultFramebuffer())
        gl.setViewport(gl.viewportWidth(), gl.viewportHeight())
        // Wind tilts the fall: with windSpeed 5 and densityScale 1 the parts are 200 and 112, the
        // speed is sqrt(52544) ≈ 229.2 and the rotation atan2(-200, 112) ≈ -1.06 rad; with no wind
        // the rotation is 0 and the speed 112.
        val min = 40f * windSpeed * densityScale
        val kh = 112f * densityScale
        val angle = sqrt((min * min + kh * kh).toDouble()).toFloat()
        setRotation(atan2((-min).toDouble(), kh.toDouble()).toFloat())
        var now = (nowMillis().toDouble() / Config.scaleFactor).toLong()
        // When not playing, tick is 0, so elapsedTime and uConstant stay frozen.
        if (!playing) now = lastUpdateTime
        val tick = (now - lastUpdateTime).toInt()
        lastUpdateTime = now
        elapsedTime += tick
        val previous = cachedConstant
        // Moving the offset by elapsedTime × change keeps uConstant unchanged at the switch: at
        // elapsedTime 1000, speed 100 to 120 and offset 0, the offset becomes 20000 and uConstant
        // stays 100000. On the first frame this makes uConstant start at 0.
        if (previous != angle) {
            cachedConstant = angle
            currentConstant += elapsedTime * (angle - previous)
        }
        s.setFloat("uConstant", elapsedTime * angle - currentConstant)
        // color2 is copied each frame, so colour changes made by SnowBox show on the next render.
        s.setVector4("uColor", floatArrayOf(color2[0], color2[1], color2[2], color2[3]), 1)
        gl.enableVertexAttribArray(ATTR_POSITION)
        gl.enableVertexAttribArray(ATTR_UV)
        gl.enableVertexAttribArray(ATTR_PARAMS)
        gl.vertexAttribPointer(ATTR_POSITION, 2, gl.floatType(), false, VERTEX_STRIDE, vb, 0)
        gl.vertexAttribPointer(ATTR_UV, 2, gl.floatType(), false, VERTEX_STRIDE, vb, OFFSET_UV)
        gl.vertexAttribPointer(ATTR_PARAMS, 3, gl.floatType(), false, VERTEX_STRIDE, vb, OFFSET_PARAMS)
        gl.drawElements(gl.triangleMode(), ib.count(), gl.shortType(), ib)
        // The three attribute arrays stay enabled only around this draw.
        gl.disableVertexAttribArray(ATTR_POSITION)
        gl.disableVertexAttribArray(ATTR_UV)
        gl.disableVertexAttribArray(ATTR_PARAMS)
    }

    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
        // Becoming visible invalidates, which drops the buffers and schedules a rebuild through
        // the timer.
        if (drawableVisible == value) return
        drawableVisible = value
        super.isVisible = value
        if (value) invalidate()
    }
}
