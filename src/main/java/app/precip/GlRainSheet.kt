package app.precip

import app.core2.Callback2
import app.core2.Config
import app.core2.nowMillis
import app.render.FloatVertexBuffer
import app.render.GL
import app.render.ShortIndexBuffer
import platform.Platform
import random.RandomSource
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.setRotation
import rs.lib.mp.thread.DelayedAction
import kotlin.math.atan2
import kotlin.math.ceil

/**
 * Rain drawn as falling streaks of the rain texture, in the way of [GlSnowSheet]: the streaks are
 * built once per size and density, and the shader moves them down the sheet, which is turned
 * along the wind. [streakCount] gives how many streaks a size and density make.
 */
class GlRainSheet(texture: Texture) : RainSheet(texture) {
    private var vbo: FloatVertexBuffer? = null
    private var ibo: ShortIndexBuffer? = null
    private val densityScale = Platform.dpi() / 160f
    private var elapsedTime = 0L
    private var lastUpdateTime = (nowMillis().toDouble() / Config.scaleFactor).toLong()
    private val timer = DelayedAction(Callback2 { if (enabled && isVisible) buildBuffers() }, "RainSheet")

    override fun onInvalidate() = rebuild()

    override fun onRefresh() = rebuild()

    private fun rebuild() {
        vbo = null
        ibo = null
        timer.schedule()
    }

    override fun doInit() {
        shader = renderer.shaders().load(renderer, "shaders/rain_sheet.glsl", emptySet())
        rebuild()
    }

    override fun doDispose() {
        enabled = false
        timer.cancel()
        timer.dispose()
        super.doDispose()
    }

    private fun buildBuffers() {
        if (size == 0 || vbo != null) return
        val extent = size.toFloat()
        val count = streakCount(size, density, densityScale)
        // Four vertices a streak: x, y, u, v, random phase, speed, travel distance.
        val vertices = FloatArray(count * 4 * 7)
        var vi = 0
        repeat(count) {
            val rnd = RandomSource.shared.next()
            val length = (STREAK_LENGTH * (0.6f + 0.4f * rnd)) * densityScale
            val width = STREAK_WIDTH * densityScale
            val travel = length + extent
            // Faster streaks (up to three times) for the nearer drops.
            val k = (1f + 2f * rnd) / (1000f * travel)
            val phase = RandomSource.shared.next()
            val x = RandomSource.shared.next() * extent - extent / 2
            for (corner in 0 until 4) {
                vertices[vi++] = x + if (corner % 2 == 1) width else 0f
                vertices[vi++] = if (corner >= 2) length else 0f
                vertices[vi++] = if (corner % 2 == 1) 1f else 0f
                vertices[vi++] = if (corner >= 2) 1f else 0f
                vertices[vi++] = phase
                vertices[vi++] = k
                vertices[vi++] = travel
            }
        }
        val indices = ShortArray(count * 6)
        var ii = 0
        for (i in 0 until count) {
            val base = i * 4
            indices[ii++] = base.toShort()
            indices[ii++] = (base + 1).toShort()
            indices[ii++] = (base + 2).toShort()
            indices[ii++] = (base + 1).toShort()
            indices[ii++] = (base + 3).toShort()
            indices[ii++] = (base + 2).toShort()
        }
        ibo = ShortIndexBuffer(indices.size).also {
            it.upload(indices)
            it.bind(0)
        }
        vbo = FloatVertexBuffer(vertices.size).also {
            it.upload(vertices)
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
        // The streaks fall along the sheet's y axis; the sheet leans with the wind (speed m/s).
        val wind = 60f * speed * densityScale
        val fall = 800f * densityScale
        setRotation(atan2(-wind.toDouble(), fall.toDouble()).toFloat())
        var now = (nowMillis().toDouble() / Config.scaleFactor).toLong()
        if (!playing) now = lastUpdateTime
        elapsedTime += now - lastUpdateTime
        lastUpdateTime = now
        s.setFloat("uConstant", elapsedTime * fall)
        s.setVector4("uColor", floatArrayOf(1f, 1f, 1f, alpha), 1)
        gl.enableVertexAttribArray(0)
        gl.enableVertexAttribArray(1)
        gl.enableVertexAttribArray(2)
        gl.vertexAttribPointer(0, 2, gl.floatType(), false, 28, vb, 0)
        gl.vertexAttribPointer(1, 2, gl.floatType(), false, 28, vb, 2)
        gl.vertexAttribPointer(2, 3, gl.floatType(), false, 28, vb, 4)
        gl.drawElements(gl.triangleMode(), ib.count(), gl.shortType(), ib)
        gl.disableVertexAttribArray(0)
        gl.disableVertexAttribArray(1)
        gl.disableVertexAttribArray(2)
    }

    companion object {
        private const val STREAK_LENGTH = 40f
        private const val STREAK_WIDTH = 2f

        /**
         * Streaks for a sheet of that diagonal (px) and density (0 to 1) at that dpi scale: with the
         * square of the diagonal, 2000 for a 1000 px diagonal at density 1 and 160 dpi; at most
         * 16384, the most that 16-bit indices reach.
         */
        fun streakCount(size: Int, density: Float, densityScale: Float): Int {
            val n = ceil(size.toDouble() * size * 0.002 * density / (densityScale * densityScale)).toInt()
            return n.coerceIn(0, 16384)
        }
    }
}
