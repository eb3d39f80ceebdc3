package app.rainbow

import app.render.FloatVertexBuffer
import app.render.GL
import app.render.ShortIndexBuffer
import rs.lib.mp.pixi.Texture
import kotlin.math.cos
import kotlin.math.sin

/**
 * The rainbow's arc: a band of [width] around [radius] from the start to the end angle, the
 * gradient texture running across the band (u 0 inside, 1 outside), drawn at the sprite's alpha.
 */
class GlRainbowSprite(texture: Texture) : RainbowSprite(texture) {
    private var vertices = FloatArray(0)
    private var vbo: FloatVertexBuffer? = null
    private var ibo: ShortIndexBuffer? = null

    init {
        redraw()
    }

    /** Two vertices (x, y, u, v) at each of SEGMENTS + 1 steps along the arc. */
    override fun redraw() {
        val result = FloatArray((SEGMENTS + 1) * 2 * 4)
        val inner = radius - width / 2
        val outer = radius + width / 2
        var i = 0
        for (s in 0..SEGMENTS) {
            val a = startAngle + (endAngle - startAngle) * s / SEGMENTS
            val c = cos(a)
            val sn = sin(a)
            for ((r, u) in arrayOf(inner to 0f, outer to 1f)) {
                result[i++] = c * r
                result[i++] = sn * r
                result[i++] = u
                result[i++] = s.toFloat() / SEGMENTS
            }
        }
        vertices = result
        vbo = null
    }

    override fun doInit() {
        shader = renderer.shaders().load(renderer, "shaders/rainbow.glsl", emptySet())
    }

    override fun doRender(matrix: FloatArray) {
        if (!texture.isLoaded) return
        val vb = vbo ?: FloatVertexBuffer(vertices.size).also {
            it.upload(vertices)
            it.bind(0)
            vbo = it
        }
        val ib = ibo ?: ShortIndexBuffer(SEGMENTS * 6).also {
            val indices = ShortArray(SEGMENTS * 6)
            var k = 0
            for (s in 0 until SEGMENTS) {
                val b = s * 2
                for (v in intArrayOf(b, b + 1, b + 2, b + 1, b + 3, b + 2)) indices[k++] = v.toShort()
            }
            it.upload(indices)
            it.bind(0)
            ibo = it
        }
        texture.bind(0)
        val s = requireShader()
        s.bind()
        s.setMatrix3("uMVMatrix", matrix, 1)
        s.setFloat("uAlpha", alpha)
        val gl = GL
        gl.enableVertexAttribArray(0)
        gl.enableVertexAttribArray(1)
        gl.vertexAttribPointer(0, 2, gl.floatType(), false, 16, vb, 0)
        gl.vertexAttribPointer(1, 2, gl.floatType(), false, 16, vb, 2)
        gl.drawElements(gl.triangleMode(), ib.count(), gl.shortType(), ib)
        gl.disableVertexAttribArray(0)
        gl.disableVertexAttribArray(1)
    }

    companion object {
        private const val SEGMENTS = 48
    }
}
