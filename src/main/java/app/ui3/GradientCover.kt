/*
 * Draws a flat rectangle from the local origin to bufferWidth by bufferHeight and shades it with a
 * gradient shader whose variant is picked by the direction define. doInit checks the direction,
 * builds the shader, and fills the corner and index buffers. setBufferSize rewrites the corners
 * whenever the size changes. doRender binds the shader, feeds it the transform, tint and position
 * data, and draws the two triangles. The shader is built only in doInit, so setDirection must be
 * called before init for its value to reach the shader.
 */
package app.ui3

import app.render.FloatVertexBuffer
import app.render.GL
import app.render.ShortIndexBuffer
import rs.lib.mp.pixi.ShaderDrawable
import rs.lib.mp.pixi.getAlpha
import rs.lib.mp.pixi.getWorldTransform

class GradientCover : ShaderDrawable() {

    // only 3 and 4 are accepted by doInit()
    private var direction: Int = 4
    private var bufferWidth: Int = 200
    private var bufferHeight: Int = 200

    /**
     * Four corners of x and y going round from the origin: (0,0), (w,0), (w,h), (0,h).
     */
    private val vertices = FloatArray(4 * 2)
    /**
     * Two triangles of three indices each, covering the quad.
     */
    private val indices = ShortArray(3 * 2)
    private val vertexBuffer = FloatVertexBuffer(vertices.size)
    private val indexBuffer = ShortIndexBuffer(indices.size)

    private fun updateVertices() {
        vertices[0] = 0f
        vertices[1] = 0f

        vertices[2] = bufferWidth.toFloat()
        vertices[3] = 0f

        vertices[4] = bufferWidth.toFloat()
        vertices[5] = bufferHeight.toFloat()

        vertices[6] = 0f
        vertices[7] = bufferHeight.toFloat()

        vertexBuffer.put(vertices)
        // put leaves the position at the end, so it is rewound for GL to read from the first
        // corner.
        vertexBuffer.position(0)
    }

    private fun createProgramAndUpload() = run {
        val renderer = this.renderer
        // The direction goes in as a define, such as "DIRECTION 4" by default, so each direction
        // compiles its own shader variant.
        shader = renderer.shaderManager.createShader(renderer, "shaders/smooth_gradient_cover.glsl", setOf("DIRECTION ${direction}"))
    }

    fun setBufferSize(width: Int, height: Int) {
        // An unchanged size skips the buffer re-upload.
        if (this.bufferWidth == width && this.bufferHeight == height) return
        this.bufferWidth = width
        this.bufferHeight = height
        updateVertices()
    }

    override fun doInit() {
        if (!(direction == 3 || direction == 4)) {
            throw IllegalStateException("Unexpected direction = ${direction}")
        }
        createProgramAndUpload()
        updateVertices()
        // Triangles 0-1-2 and 0-2-3 share the diagonal from corner 0 to corner 2, which fills the
        // rectangle.
        indices[0] = 0
        indices[1] = 1
        indices[2] = 2
        indices[3] = 0
        indices[4] = 2
        indices[5] = 3
        indexBuffer.position(0)
        indexBuffer.put(indices)
    }

    override fun doRender(transform: FloatArray) {
        val shader = this.shader ?: throw IllegalStateException("Required value was null.")
        shader.bind()
        shader.setMatrix3("uMVMatrix", transform, 1)
        val gl = GL
        gl.enable(gl.BLEND)
        gl.blendFunc(gl.SRC_FACTOR, gl.DST_FACTOR)
        gl.enableVertexAttribArray(0)
        // A stride of 8 bytes is two floats per corner, matching the x,y pairs in vertices.
        gl.vertexAttribPointer(0, 2, gl.FLOAT, false, 8, vertexBuffer, 0)
        val tmpColor = this.requestColorTransform()
        // The tint is entries 4, 5 and 6 of the color transform array, with this object's alpha as
        // the fourth component.
        shader.setVector4("uColor", floatArrayOf(tmpColor[4], tmpColor[5], tmpColor[6], this.getAlpha()), 1)
        val stage = this.stage ?: throw IllegalStateException("Required value was null.")
        val parentTransform = this.getWorldTransform()
        // world x, world y measured from the bottom of the stage, and the cover height
        shader.setVector4("uData", floatArrayOf(parentTransform[2], stage.height - parentTransform[5], bufferHeight.toFloat(), 0.0f), 1)
        // The index buffer is rewound on every draw, so GL always reads all six indices from the
        // start.
        indexBuffer.position(0)
        // capacity() is 6 here, which draws both triangles.
        gl.drawElements(gl.TRIANGLES, indexBuffer.capacity(), gl.UNSIGNED_SHORT, indexBuffer)
        gl.disableVertexAttribArray(0)
    }

    fun setDirection(direction: Int) {
        this.direction = direction
    }

    companion object {

    }
}
