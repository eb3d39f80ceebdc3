/*
 * Builds one indexed triangle mesh of window rectangles and draws it with a single shader call.
 * Callers add windows through addWindow and raise currentRoomCount between rooms, so quads are
 * grouped by ascending room number. Then complete randomly renumbers the rooms and copies the
 * arrays into direct buffers. doRender draws only once those buffers exist and while roomLitCount
 * is above zero, passing the room count, the lit limit, the offset and the air color transform as
 * uniforms next to each vertex's room number.
 */
package yo.lib.gl.effects.building.lights

import android.opengl.GLES20
import random.RandomSource
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.pixi.ShaderDrawable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import kotlin.math.floor

class BuildingWindowSheet(
    val windowCount: Int,
) : ShaderDrawable() {
    private lateinit var vertexBuffer: FloatBuffer
    private lateinit var indexBuffer: ShortBuffer
    /**
     * Set once the buffers below are built; until then doRender returns early, so the lateinit
     * buffers are never read.
     */
    private var wereBuffersCreated = false
    private var isGeometryInvalid = false
    /**
     * Interleaved vertex data of seven floats each: x, y, red, green, blue, alpha and room number,
     * with four vertices per window.
     */
    private var vertices = FloatArray(windowCount * QUAD_VERTEX_COUNT * VERTEX_LENGTH)
    /**
     * Six indices per window form two triangles that share the diagonal between the quad's second
     * and third vertices.
     */
    private var indices = ShortArray(windowCount * QUAD_INDEX_COUNT)
    /**
     * Next free quad slot; the arrays hold exactly windowCount windows.
     */
    private var windowIndex: Short = 0
    /**
     * doRender reads entries 0-3 as multiply terms and entries 4-7 as add terms.
     */
    private val ctVector = ColorMatrixUtil.identityMatrix()

    @JvmField
    var currentRoomCount = 0
    var roomLitCount = 0
    var roomIndexOffset = 0

    private fun createProgramAndUpload() {
        shader = renderer.shaderManager.createShader(
            renderer,
            "shaders/building_window_sheet.glsl",
            emptySet(),
        )
    }

    /**
     * Renumbers rooms with a random permutation of 0 until currentRoomCount. Each pass draws one
     * of the roomCount - iteration values still left and moves the last remaining value into its
     * place. Example with 3 rooms: a draw of 0.7 gives index 2, so room 0's quads become room 2
     * and values 0 and 1 remain.
     */
    private fun shuffleRoomIndices() {
        val roomCount = currentRoomCount
        val roomIndices = IntArray(roomCount) { it }
        var iteration = 0
        // Quads are stored in room order, so the quad cursor carries over from one room to the next
        var quadIndex = 0
        while (iteration < roomCount) {
            val intIndex = floor(RandomSource.Default.nextFloat() * (roomCount - iteration)).toInt()
            val intValue = roomIndices[intIndex]
            roomIndices[intIndex] = roomIndices[roomCount - iteration - 1]

            val lastQuadIndex = vertices.size / (VERTEX_LENGTH * QUAD_VERTEX_COUNT) - 1
            // Stops at the first quad of a later room. This relies on rooms having been added in
            // ascending order from zero, and on rewritten quads lying behind the cursor.
            while (iteration == (vertices[quadIndex * VERTEX_LENGTH * QUAD_VERTEX_COUNT + 6]).toInt()) {
                val quadVertexOffset = quadIndex * VERTEX_LENGTH * QUAD_VERTEX_COUNT + 6
                // Offset 6 plus i * VERTEX_LENGTH lands on the room field of each of the quad's
                // four vertices.
                for (i in 0..3) {
                    vertices[i * VERTEX_LENGTH + quadVertexOffset] = intValue.toFloat()
                }

                quadIndex += 1
                if (quadIndex > lastQuadIndex) {
                    break
                }
            }

            iteration += 1
        }
    }

    /**
     * Acts only after complete flags the geometry. It copies the arrays into native-order direct
     * buffers (2 bytes per index, 4 per float) and rewinds them so GL reads from the start.
     */
    private fun validateGeometry() {
        if (!isGeometryInvalid) {
            return
        }

        isGeometryInvalid = false
        val byteOrder = ByteOrder.nativeOrder()
        wereBuffersCreated = true

        indexBuffer =
            ByteBuffer
                .allocateDirect(indices.size * 2)
                .order(byteOrder)
                .asShortBuffer()
        indexBuffer.put(indices)
        indexBuffer.position(0)

        vertexBuffer =
            ByteBuffer
                .allocateDirect(vertices.size * 4)
                .order(byteOrder)
                .asFloatBuffer()
        vertexBuffer.put(vertices)
        vertexBuffer.position(0)
    }

    fun addWindow(
        color: Int,
        xScreen: Float,
        yScreen: Float,
        widthScreen: Float,
        heightScreen: Float,
    ) {
        val roomIndex = currentRoomCount.toFloat()
        // Only the RGB bytes are used; alpha is fixed at 1.
        val red = (color shr 16 and 255) / 255.0f
        val green = (color shr 8 and 255) / 255.0f
        val blue = (color and 255) / 255.0f
        // Each quad takes 7 floats for each of its 4 vertices, so window slot 2 starts at float
        // 56.
        var vertexOffset = floor((windowIndex * 7 * 4).toDouble()).toInt()
        vertices[vertexOffset + 0] = xScreen
        vertices[vertexOffset + 1] = yScreen
        vertices[vertexOffset + 2] = red
        vertices[vertexOffset + 3] = green
        vertices[vertexOffset + 4] = blue
        vertices[vertexOffset + 5] = 1.0f
        vertices[vertexOffset + 6] = roomIndex
        vertexOffset += 7
        vertices[vertexOffset + 0] = xScreen + widthScreen
        vertices[vertexOffset + 1] = yScreen
        vertices[vertexOffset + 2] = red
        vertices[vertexOffset + 3] = green
        vertices[vertexOffset + 4] = blue
        vertices[vertexOffset + 5] = 1.0f
        vertices[vertexOffset + 6] = roomIndex
        vertexOffset += 7
        vertices[vertexOffset + 0] = xScreen
        vertices[vertexOffset + 1] = yScreen + heightScreen
        vertices[vertexOffset + 2] = red
        vertices[vertexOffset + 3] = green
        vertices[vertexOffset + 4] = blue
        vertices[vertexOffset + 5] = 1.0f
        vertices[vertexOffset + 6] = roomIndex
        vertexOffset += 7
        vertices[vertexOffset + 0] = xScreen + widthScreen
        vertices[vertexOffset + 1] = yScreen + heightScreen
        vertices[vertexOffset + 2] = red
        vertices[vertexOffset + 3] = green
        vertices[vertexOffset + 4] = blue
        vertices[vertexOffset + 5] = 1.0f
        vertices[vertexOffset + 6] = roomIndex

        // Window 3 uses vertices 12-15, so its indices are 12, 13, 14, 13, 15, 14.
        val baseVertex = (windowIndex * QUAD_VERTEX_COUNT).toShort()
        val baseIndex = windowIndex * QUAD_INDEX_COUNT
        indices[baseIndex + 0] = (baseVertex + 0).toShort()
        indices[baseIndex + 1] = (baseVertex + 1).toShort()
        indices[baseIndex + 2] = (baseVertex + 2).toShort()
        indices[baseIndex + 3] = (baseVertex + 1).toShort()
        indices[baseIndex + 4] = (baseVertex + 3).toShort()
        indices[baseIndex + 5] = (baseVertex + 2).toShort()

        windowIndex = (windowIndex + 1).toShort()
    }

    /**
     * Call this after the last addWindow, because the shuffle rewrites room numbers in place
     * before the upload.
     */
    fun complete() {
        shuffleRoomIndices()
        isGeometryInvalid = true
        validateGeometry()
    }

    override fun doInit() {
        createProgramAndUpload()
        validateGeometry()
    }

    override fun doRender(transform: FloatArray) {
        if (
            !wereBuffersCreated ||
            roomLitCount == 0
        ) {
            return
        }

        val program = requireShader()
        program.bind()
        program.setMatrix3("uMVMatrix", transform, 1)

        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        GLES20.glEnableVertexAttribArray(0)
        GLES20.glEnableVertexAttribArray(1)
        GLES20.glEnableVertexAttribArray(2)

        // All three attributes share a 28-byte stride. position(n) starts the buffer at float n,
        // so position reads floats 0-1, color reads 2-5 and the room number reads 6.
        GLES20.glVertexAttribPointer(
            0,
            2,
            GLES20.GL_FLOAT,
            false,
            VERTEX_LENGTH * 4,
            vertexBuffer.position(0),
        )
        GLES20.glVertexAttribPointer(
            1,
            4,
            GLES20.GL_FLOAT,
            false,
            VERTEX_LENGTH * 4,
            vertexBuffer.position(2),
        )
        GLES20.glVertexAttribPointer(
            2,
            1,
            GLES20.GL_FLOAT,
            false,
            VERTEX_LENGTH * 4,
            vertexBuffer.position(6),
        )

        program.setInt("uRoomCount", currentRoomCount)
        // A roomLitCount of 5 sends 4 as the highest lit index.
        program.setInt("uMaxLitRoomIndex", roomLitCount - 1)
        program.setInt("uRoomIndexOffset", roomIndexOffset)
        program.setVector4("uCtMultiply", floatArrayOf(ctVector[0], ctVector[1], ctVector[2], ctVector[3]), 1)
        program.setVector4("uCtAdd", floatArrayOf(ctVector[4], ctVector[5], ctVector[6], ctVector[7]), 1)
        // Draws the indices of every slot; slots never filled keep zero indices and so produce
        // empty triangles.
        GLES20.glDrawElements(
            GLES20.GL_TRIANGLES,
            indexBuffer.capacity(),
            GLES20.GL_UNSIGNED_SHORT,
            indexBuffer,
        )

        GLES20.glDisableVertexAttribArray(0)
        GLES20.glDisableVertexAttribArray(1)
        GLES20.glDisableVertexAttribArray(2)
    }

    fun updateAirColorTransform(values: FloatArray) {
        for (i in values.indices) {
            ctVector[i] = values[i]
        }
    }

    override fun toString(): String = "${super.toString()}, name=$name"

    companion object {
        private const val VERTEX_LENGTH = 7
        private const val QUAD_VERTEX_COUNT = 4
        private const val QUAD_INDEX_COUNT = 6
    }
}
