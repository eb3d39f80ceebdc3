/*
 * Draws a rainbow arc as a ring strip of triangles with fading ends, rendered in two blended
 * passes. redraw turns radius, width, the start and end angles and the thickness into vertices
 * stored in a direct float buffer. doRender binds the texture and the shader and draws that
 * buffer. doInit loads the shader first, because doRender throws without it.
 */
package rainbow

import android.opengl.GLES20
import collections.emptySetOf
import rs.lib.mp.pixi.Texture
import app.rainbow.RainbowSprite
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class Rainbow(texture: Texture) : RainbowSprite(texture) {
    private lateinit var vertices: FloatArray
    private var vertexBuffer: FloatBuffer? = null

    private fun createProgramAndUpload() {
        shader = renderer.resourceCache.loadProgram(renderer, "shaders/rainbow.glsl", emptySetOf())
    }

    override fun redraw() {
        // The ring spans half the width on each side of the radius; radius 100 and width 20 give
        // 90 to 110.
        val ir = radius - width * 0.5f
        val or = radius + width * 0.5f
        // One segment per 5 degrees (0.08726647 rad)
        val n = ceil((endAngle - startAngle) / 0.08726647f).toInt()
        // Each segment is two triangles of six vertices; each vertex holds x, y, 0 for the inner
        // edge or 1 for the outer, and alpha.
        vertices = FloatArray(n * 6 * 4)
        var c = startAngle
        var i = 0
        for (j in 0 until n) {
            val d = min(c + 0.08726647f, endAngle)
            val c0 = cos(c).toFloat()
            val s0 = sin(c).toFloat()
            val c1 = cos(d).toFloat()
            val s1 = sin(d).toFloat()
            // Alpha ramps linearly from 0 over the first and last thickness radians; with
            // thickness 0.2, a point 0.1 past startAngle gets 0.5. Zero thickness turns the fade
            // off and avoids dividing by it.
            val a0 = if (thickness != 0f) min(if (c - startAngle <= thickness) (c - startAngle) / thickness else 1f, if (endAngle - c <= thickness) (endAngle - c) / thickness else 1f) else 1f
            val a1 = if (thickness != 0f) min(if (d - startAngle <= thickness) (d - startAngle) / thickness else 1f, if (endAngle - d <= thickness) (endAngle - d) / thickness else 1f) else 1f
            vertices[i++] = c0 * ir; vertices[i++] = s0 * ir; vertices[i++] = 0f; vertices[i++] = a0
            vertices[i++] = c0 * or; vertices[i++] = s0 * or; vertices[i++] = 1f; vertices[i++] = a0
            vertices[i++] = c1 * or; vertices[i++] = s1 * or; vertices[i++] = 1f; vertices[i++] = a1
            vertices[i++] = c0 * ir; vertices[i++] = s0 * ir; vertices[i++] = 0f; vertices[i++] = a0
            vertices[i++] = c1 * or; vertices[i++] = s1 * or; vertices[i++] = 1f; vertices[i++] = a1
            vertices[i++] = c1 * ir; vertices[i++] = s1 * ir; vertices[i++] = 0f; vertices[i++] = a1
            c = d
        }
        // GL reads vertex data from a direct buffer in native byte order.
        val nativeBuffer = ByteBuffer.allocateDirect(vertices.size * Float.SIZE_BYTES)
        vertexBuffer = nativeBuffer.order(ByteOrder.nativeOrder()).asFloatBuffer()
        vertexBuffer?.put(vertices)
        vertexBuffer?.position(0)
    }

    override fun doInit() {
        createProgramAndUpload()
        notifyChanged()
    }

    override fun doRender(transform: FloatArray) {
        if (!texture.isLoaded()) return
        texture.bind(0)
        // Nothing is drawn until redraw has built the buffer.
        val buffer = vertexBuffer ?: return
        val ps = shader ?: throw IllegalStateException("Required value was null.")
        ps.bind()
        ps.setMatrix3("uMVMatrix", transform, 1)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glEnableVertexAttribArray(0)

        // One attribute of four floats per vertex, 16 bytes apart, matching the layout written in
        // redraw.
        GLES20.glVertexAttribPointer(
            0,
            4,
            GLES20.GL_FLOAT,
            false,
            4 * 4,
            buffer.position(0)
        )

        ps.setVector4("uColor", floatArrayOf(1f, 1f, 1f, alpha * 0.4f), 1);
        // The first pass scales the colour already on screen by the shader output.
        GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_ZERO);
        // capacity / 4 is the vertex count, n * 6.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, buffer.capacity() / 4)
        ps.setVector4("uColor", floatArrayOf(0f, 0f, 0f, alpha * 0.5f), 1);
        // The second pass adds the shader output onto that result.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, buffer.capacity() / 4)

        GLES20.glDisableVertexAttribArray(0)
    }

    companion object {
    }
}
