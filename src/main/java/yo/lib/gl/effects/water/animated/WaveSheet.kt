/*
 * Draws many small animated wave sprites scattered over a perspective water trapezoid in one
 * shader pass. Setters only mark state dirty and request the deferred validate callback. Geometry
 * changes rebuild every quad at new random positions, while an amplitude change only resizes the
 * existing quads. doInit must run first to load the shader and queue the first build. doRender
 * then draws the cached buffers and passes a clock time so the shader animates the frames.
 */
package yo.lib.gl.effects.water.animated

import android.opengl.GLES20
import app.core2.Callback
import app.core2.Config
import app.core2.logError
import app.core2.nowMillis
import app.render.GL
import collections.emptySetOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import kotlin.math.abs
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.pixi.ShaderDrawable
import rs.lib.mp.pixi.Texture
import rs.lib.mp.thread.DelayedAction
import math.ExpFunctions

class WaveSheet(private val texture: Texture) : ShaderDrawable() {
    /**
     * Turning the sheet off frees the vertex and index data, so doRender draws nothing; turning it
     * back on rebuilds every quad with fresh random positions.
     */
    var isEnabled: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            if (!value) {
                if (vertexBuffer != null) vertexBuffer = null
                if (indexBuffer != null) indexBuffer = null
                vertices = null
                return
            }
            invalidateAll()
        }

    var waveIdentityScale = 1f
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    var eyeY = 80f
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    var focalLength = 50f
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    var backZ = 100f
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    /**
     * Changes smaller than 1e-5 are ignored, so tiny float jitter does not re-randomize every
     * wave.
     */
    var density: Float = 1f / 1000f
        set(value) {
            if (field == value) return
            if (abs(field - value) < 1e-5) return
            field = value
            invalidateAll()
        }

    /**
     * Takes effect only when the new value differs from the current amplitudeScale by at least
     * 0.1, and then only rescales the existing quads instead of regenerating them.
     */
    var amplitude = 1f
        set(value) {
            if (field == value) return
            if (abs(amplitudeScale - value) < .1f) return
            field = value
            amplitudeScale = value
            isVertexCoordinatesInvalid = true
            validateAction.request()
        }

    var frontZ = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }
    /**
     * Read by doRender each frame and folded into the random phases on the next full rebuild;
     * setting it requests no validation.
     */
    @JvmField
    var periodMs = 1000L
    fun setFrontScreenWidth(value: Float) {
        if (frontScreenWidth == value) return
        frontScreenWidth = value
        invalidateAll()
    }

    @JvmField
    var play = false
    @JvmField
    var waveShiftXDiameter = 120f
    /**
     * Changes reach the shader only after ctVectorUpdated copies them into colorVector.
     */
    var ctVector = ColorMatrixUtil.createIdentity()
    private var frontScreenWidth = 100f
    private var vertices: FloatArray? = null

    companion object {
        private const val VERTEX_LENGTH = 6
        private const val FRAME_WIDTH = 40f
        private const val FRAME_HEIGHT = 8f
        private const val FRAME_COUNT = 40
        private const val QUAD_VERTEX_COUNT = 4
        private const val INDEX_COUNT_PER_QUAD = 6
    }

    private val colorVector = floatArrayOf(1f, 1f, 1f, 1f)
    private var vertexBuffer: FloatBuffer? = null
    private var indexBuffer: ShortBuffer? = null
    private var frontWidth = 100f
    private var backWidth = 0f
    private var textureWidth = 0f
    private var textureHeight = 0f
    private var amplitudeScale = 1f
    private var isInitialized = false
    private var isAllInvalid = false
    private var isVertexCoordinatesInvalid = false
    /**
     * Last clock reading in scaled milliseconds; while play is false, doRender keeps sending this
     * value, so the animation freezes.
     */
    private var prevTime = (nowMillis() / Config.scaleFactor).toLong()
    private val validate = object : Callback {
        // Returns early while the sheet is disabled or hidden and leaves the flags set. A full
        // rebuild already covers a pending resize, so a resize runs only when no full rebuild is
        // pending.
        override fun run() {
            if (!this@WaveSheet.isEnabled) return
            if (!isVisible) return
            if (this@WaveSheet.isAllInvalid) {
                totalUpdateWaves()
            } else if (this@WaveSheet.isVertexCoordinatesInvalid) {
                updateVertexCoordinates()
            }
            this@WaveSheet.isAllInvalid = false
            this@WaveSheet.isVertexCoordinatesInvalid = false
        }
    }

    private val validateAction = DelayedAction(validate, "WaveSheet")

    private fun createProgramAndUpload() {
        val manager = renderer.shaderManager
        shader = manager.getProgram(renderer, "shaders/wave_sheet.glsl", emptySetOf())
    }

    private fun invalidateAll() {
        isAllInvalid = true
        vertexBuffer = null
        indexBuffer = null
        validateAction.request()
    }

    private fun totalUpdateWaves() {
        // Projects the front and back planes to widths by similar triangles. With frontZ 0, backZ
        // 100, focalLength 50 and frontScreenWidth 100, this gives frontWidth 100 and backWidth
        // 300, then d 100, q 100 and k 1.
        frontWidth = (frontZ + focalLength) * frontScreenWidth / focalLength
        backWidth = (backZ + focalLength) * frontScreenWidth / focalLength
        val d = backZ - frontZ
        val q = .5f * (backWidth - frontWidth)
        val k = q / d
        // The trapezoid area times density sets the quad count. The same defaults give an area of
        // 0.5 * 400 * 100 = 20000, so 20 is passed to computeCount.
        val area = .5f * (backWidth + frontWidth) * (backZ - frontZ)
        val n = ExpFunctions.computeCount(area * density)
        if (n == 0) {
            logError("WaveSheet, n=0")
            return
        }
        val u = FRAME_WIDTH / texture.width
        val v = FRAME_HEIGHT / texture.height
        textureWidth = FRAME_WIDTH
        textureHeight = FRAME_HEIGHT
        val centerRefY = eyeY * (1f - focalLength / (frontZ + focalLength))
        // Per vertex: x, y, u, v, phase, screen scale (scale is stored on the first vertex of a quad only)
        val vertices = FloatArray(n * QUAD_VERTEX_COUNT * VERTEX_LENGTH)
        var index = 0
        for (i in 0 until n) {
            // Random spot on the water trapezoid between the front and back planes
            val tmpW = (Math.random() * (frontWidth + backWidth) / 2f).toFloat()
            val tmpZ = (Math.random() * d).toFloat()
            val z: Float
            val screenX: Float
            // Points below the line q - tmpZ * k are placed from the back plane and shifted right
            // by half the front width. The rest are placed from the front plane and shifted left
            // by half the back width. With the defaults, tmpW 30 and tmpZ 20 give screenX 80 at z
            // 80, while tmpW 150 and tmpZ 20 give screenX 0 at z 20.
            if (tmpW < q - tmpZ * k) {
                screenX = tmpW + frontWidth / 2f
                z = backZ - tmpZ
            } else {
                screenX = tmpW - backWidth / 2f
                z = frontZ + tmpZ
            }
            // Nearer waves get a larger scale: with focalLength 50, z 0 gives 1 and z 100 gives
            // 1/3. y then drops by eyeY * (1 - scale), which is about 53 for the far case with
            // eyeY 80.
            val screenScale = focalLength / (z + focalLength)
            val centeredX = screenX * screenScale
            val shiftedX = centeredX - waveShiftXDiameter / 2f
            val y = centerRefY - eyeY * (1f - screenScale)
            val s = amplitudeScale * waveIdentityScale * screenScale
            val waveWidth = textureWidth * s
            val waveHeight = textureHeight * s
            val period = periodMs * Math.random()
            val phaseMs = (1000.0 * period).toFloat()
            vertices[index++] = shiftedX
            vertices[index++] = y
            vertices[index++] = 0f
            vertices[index++] = 0f
            vertices[index++] = phaseMs
            vertices[index++] = screenScale
            vertices[index++] = shiftedX + waveWidth
            vertices[index++] = y
            vertices[index++] = u
            vertices[index++] = 0f
            vertices[index++] = phaseMs
            // The skipped slot is the screen scale, stored only on the first vertex, where
            // updateVertexCoordinates reads it.
            index++
            vertices[index++] = shiftedX
            vertices[index++] = y + waveHeight
            vertices[index++] = 0f
            vertices[index++] = v
            vertices[index++] = phaseMs
            index++
            vertices[index++] = shiftedX + waveWidth
            vertices[index++] = y + waveHeight
            vertices[index++] = u
            vertices[index++] = v
            vertices[index++] = phaseMs
            index++
        }
        this.vertices = vertices
        uploadVertices()
        val indexCount = n * INDEX_COUNT_PER_QUAD
        val indices = ShortArray(indexCount)
        var source = 0
        index = 0
        for (i in 0 until n) {
            // Two triangles per quad, (0, 1, 2) and (1, 3, 2), over the corner order (x, y), (x +
            // w, y), (x, y + h), (x + w, y + h).
            indices[index++] = source.toShort()
            indices[index++] = (source + 1).toShort()
            indices[index++] = (source + 2).toShort()
            indices[index++] = (source + 1).toShort()
            indices[index++] = (source + 3).toShort()
            indices[index++] = (source + 2).toShort()
            source += 4
        }
        val indexBuffer = ByteBuffer.allocateDirect(indexCount * 2).order(ByteOrder.nativeOrder()).asShortBuffer()
        indexBuffer.put(indices)
        indexBuffer.position(0)
        this.indexBuffer = indexBuffer
    }

    private fun updateVertexCoordinates() {
        val vertices = this.vertices ?: run {
            logError("WaveSheet.updateVertexCoordinates(), myVertices missing")
            return
        }
        val count = (vertices.size / (QUAD_VERTEX_COUNT * VERTEX_LENGTH).toFloat()).toInt()
        var index = 0
        // Resize each quad around its first vertex
        for (i in 0 until count) {
            // Positions of first vertices, texture coordinates and phases stay as built. Only the
            // x of the second and fourth vertices and the y of the third and fourth change, using
            // the scale stored on the first vertex.
            val left = vertices[index] + 0f
            val top = vertices[index + 1]
            val scale = vertices[index + 5]
            val s = amplitudeScale * waveIdentityScale * scale
            val waveWidth = textureWidth * s
            val waveHeight = textureHeight * s
            index += VERTEX_LENGTH
            vertices[index] = left + waveWidth
            index += VERTEX_LENGTH
            vertices[index + 1] = top + waveHeight
            index += VERTEX_LENGTH
            vertices[index] = left + waveWidth
            vertices[index + 1] = top + waveHeight
            index += VERTEX_LENGTH
        }
        if (vertices.size / 6 == 0) return
        uploadVertices()
    }

    private fun uploadVertices() {
        val vertices = vertices ?: error("Required value was null.")
        val buffer = ByteBuffer.allocateDirect(vertices.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        buffer.put(vertices)
        buffer.position(0)
        vertexBuffer = buffer
    }

    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            // Becoming visible rebuilds everything, which also catches up on validations skipped
            // while the sheet was hidden.
            if (super.isVisible == value) return
            super.isVisible = value
            if (value) invalidateAll()
        }

    fun ctVectorUpdated() {
        val ct = ctVector
        // Sums two entries of ctVector per color channel into colorVector, and alpha stays at 1.
        colorVector[0] = ct[0] + ct[4]
        colorVector[1] = ct[1] + ct[5]
        colorVector[2] = ct[2] + ct[6]
    }

    override fun doDispose() {
        // Disabling first drops the buffers and vertices, and the pending validation is cancelled
        // before its action is disposed.
        play = false
        isEnabled = false
        vertices = null
        validateAction.cancel()
        validateAction.dispose()
        super.doDispose()
    }

    override fun doInit() {
        isInitialized = true
        createProgramAndUpload()
        invalidateAll()
    }

    override fun doRender(transform: FloatArray) {
        // Draws nothing until both buffers exist and the texture is ready, which covers the
        // disabled state, a zero-wave build and the time before the first validation.
        val buffer = vertexBuffer ?: return
        val indexBuffer = indexBuffer ?: return
        val shader = shader ?: error("Required value was null.")
        if (!texture.isReady) return
        texture.bind(0)
        if (!isInitialized) {
            logError("WaveSheet is not initialized, this.hashCode=" + this.hashCode())
            return
        }
        shader.bind()
        shader.setMatrix3("uMVMatrix", transform, 1)
        GL.bindBuffer(GL.arrayBuffer)
        GL.setBlendFunc(GL.srcBlend, GL.dstBlend)
        GL.enableVertexAttribArray(0)
        GL.enableVertexAttribArray(1)
        GL.enableVertexAttribArray(2)
        // The 24-byte stride is six floats per vertex. Attribute 0 is x, y at float 0, attribute 1
        // is u, v at float 2, and attribute 2 is the phase at float 4. The scale at float 5 is not
        // passed to the shader.
        GLES20.glVertexAttribPointer(0, 2, GL.floatType, false, 24, buffer.position(0))
        GLES20.glVertexAttribPointer(1, 2, GL.floatType, false, 24, buffer.position(2))
        GLES20.glVertexAttribPointer(2, 1, GL.floatType, false, 24, buffer.position(4))
        var time = (nowMillis() / Config.scaleFactor).toLong()
        if (!play) time = this.prevTime
        this.prevTime = time
        // Wraps the clock every 3600000 ms (one hour), keeping the time value sent to the shader
        // bounded.
        val normalized = time % 3600000
        // Fraction of the texture width taken by one frame, the same u span each quad was built
        // with.
        val frameDelta = FRAME_WIDTH / texture.width
        shader.setLong("uTime", normalized)
        shader.setFloat("uFrameWidth", frameDelta)
        shader.setFloat("uFrameCount", FRAME_COUNT.toFloat())
        shader.setLong("uPeriodMs", periodMs)
        shader.setFloat("uWaveShiftXDiameter", waveShiftXDiameter)
        shader.setVector4("uColor", floatArrayOf(colorVector[0], colorVector[1], colorVector[2], colorVector[3]), 1)
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, indexBuffer)
        GL.disableVertexAttribArray(0)
        GL.disableVertexAttribArray(1)
        GL.disableVertexAttribArray(2)
    }
}
