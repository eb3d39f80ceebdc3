/*
 * Draws a textured rectangle as a four-vertex triangle strip, rewriting positions and uvs into one
 * reused client-side buffer on every call.
 */
package app.render

import rs.lib.mp.pixi.Rectangle

open class ScreenQuad() {
    private val vertexCount = 4
    private val vertexBuffer = FloatVertexBuffer(4 * 4)

    fun drawQuad(transform: Rectangle, texTransform: Rectangle) {
        val vl = transform.getLeft()
        val vu = transform.getTop()
        val vr = transform.getRight()
        val vb = transform.getBottom()
        val tl = texTransform.getLeft()
        val tu = texTransform.getTop()
        val tr = texTransform.getRight()
        val tb = texTransform.getBottom()

        // The vertices run left-top, right-top, left-bottom, right-bottom, so the strip's two
        // triangles share one diagonal.
        val vertices = floatArrayOf(
            // position // uv
            vl, vu, tl, tu,
            vr, vu, tr, tu,
            vl, vb, tl, tb,
            vr, vb, tr, tb
        )

        vertexBuffer.position(0)
        vertexBuffer.put(vertices)

        GL.enableVertexAttribArray(0)
        GL.enableVertexAttribArray(1)
        GL.vertexAttribPointer(0, 2, GL.FLOAT, false, 4 * 4, vertexBuffer, 0)
        GL.vertexAttribPointer(1, 2, GL.FLOAT, false, 4 * 4, vertexBuffer, 2)
        GL.drawArrays(GL.TRIANGLE_STRIP, 0, vertexCount)
        GL.disableVertexAttribArray(1)
        GL.disableVertexAttribArray(0)
    }

    fun drawRect(x: Float, y: Float, width: Float, height: Float) {
        // Maps the whole texture, 0..1 on both axes, onto the given rectangle.
        return drawQuad(Rectangle(x, y, width, height), Rectangle(0f, 0f, 1f, 1f))
    }
}
