/*
 * Draws a filled rectangle, `coverWidth` by `coverHeight` from the local origin, with a shader
 * loaded from `shaders/top_cover_renderable.glsl`. `doInit` loads the program, uploads the fixed
 * indices of two triangles and the first vertex set. `setSize` re-uploads vertices only when the
 * size actually changes. Each render passes the transform, a color and the cover's screen position
 * to the shader.
 */
package app.ui3

import app.render.FloatVertexBuffer
import app.render.GL
import app.render.ShortIndexBuffer
import rs.lib.mp.pixi.ShaderDrawable

class TopCoverRenderable: ShaderDrawable() {
    private var coverWidth = 200
    private var coverHeight = 200
    private val vertexData = FloatArray(8)
    private val indexData = ShortArray(6)
    private lateinit var vertexBuffer: FloatVertexBuffer
    private lateinit var indexBuffer: ShortIndexBuffer

    /**
     * Corners go in the order (0,0), (w,0), (w,h), (0,h), which the indices (0,1,2) and (0,2,3)
     * split into two triangles. The buffer is created on first use only.
     */
    private fun updateVertices() {
        vertexData[0] = 0f
        vertexData[1] = 0f
        vertexData[2] = coverWidth.toFloat()
        vertexData[3] = 0f
        vertexData[4] = coverWidth.toFloat()
        vertexData[5] = coverHeight.toFloat()
        vertexData[6] = 0f
        vertexData[7] = coverHeight.toFloat()
        if (!this::vertexBuffer.isInitialized) {
            vertexBuffer = FloatVertexBuffer(vertexData.size)
        }
        vertexBuffer.upload(vertexData)
        vertexBuffer.bind(0)
    }

    private fun createProgramAndUpload() {
        val renderer = this.renderer
        val program = renderer.shaderManager
            .loadProgram(renderer, "shaders/top_cover_renderable.glsl", emptySet())
        this.shader = program
    }

    fun setSize(width: Int, height: Int) {
        if (this.coverWidth == width && this.coverHeight == height) return
        this.coverWidth = width
        this.coverHeight = height
        updateVertices()
    }

    override fun doInit() {
        createProgramAndUpload()
        indexData[0] = 0
        indexData[1] = 1
        indexData[2] = 2
        indexData[3] = 0
        indexData[4] = 2
        indexData[5] = 3
        indexBuffer = ShortIndexBuffer(indexData.size)
        indexBuffer.bind(0)
        indexBuffer.upload(indexData)
        updateVertices()
    }

    override fun doRender(transform: FloatArray) {
        val program = requireShader()
        program.bind()
        program.setMatrix3("uMVMatrix", transform, 1)
        val gl = GL
        gl.bindArrayBuffer(gl.arrayBufferHandle)
        gl.setBlendFunc(gl.blendSrc, gl.blendDst)
        gl.setActiveTexture(0)

        val type = gl.getFloatType()
        // Two floats per vertex, with a stride of 8 bytes.
        gl.setVertexAttribPointer(0, 2, type, false, 8, vertexBuffer, 0)

        val ctA = requestColorTransform()
        // RGB comes from entries 4 to 6 of the color transform, and alpha from the drawable.
        program.setVector4("uColor", floatArrayOf(ctA[4], ctA[5], ctA[6], alpha), 1)
        // Passes entries 2 and 5 of the world transform and the cover height. The second entry is
        // taken away from the stage height so it is measured up from the stage's bottom.
        program.setVector4("uData", floatArrayOf(worldTransform[2], requireStage().height - worldTransform[5], coverHeight.toFloat(), 0f), 1)
        indexBuffer.bind(0)

        val mode = gl.triangleMode
        val count = indexData.size
        val indexType = gl.unsignedShortType
        gl.drawElements(mode, count, indexType, indexBuffer)
        gl.disableVertexAttribArray(0)
    }

    companion object {}
}
