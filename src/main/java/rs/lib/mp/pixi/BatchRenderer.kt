/*
 * Draws the stage's display tree with OpenGL by packing sprites and flat colored shapes into one
 * shared vertex array and drawing them as batched indexed triangles. render clears the screen,
 * walks the visible children through drawObject, and ends with a final flush. drawObject sends
 * each object to appendShape or appendBitmap, which add one quad each, or to drawRenderable and
 * drawDrawable, which flush first and then draw on their own. A batch is cut by flush when the
 * next quad differs in texture, layer, flag count, premultiplied flag or clip rectangle, or when
 * 2048 quads are buffered. Masks are written into the stencil buffer before the masked object is
 * drawn.
 */
package rs.lib.mp.pixi

import app.render.FloatVertexBuffer
import app.render.GL
import app.render.ShaderProgram
import app.render.ShortIndexBuffer
import kotlin.math.roundToInt
import app.core2.CrashReporter
import app.core2.logError

class BatchRenderer(private val renderer: MpPixiRenderer) {
    /**
     * Keys of the quads now buffered; each append compares the next quad against these to decide
     * whether to flush first, and flush clears the texture, clip rect and pma keys afterwards.
     */
    private var lastTexture: Texture? = null
    private var lastClipRect: Rectangle? = null
    private var lastObject: DisplayObject? = null
    /**
     * -1 means no layer has been seen yet, so the first quad never flushes on depth; flush never
     * resets lastDepth or lastFlags, so they carry over into the next batch.
     */
    private var lastDepth = -1
    private var lastFlags = -1
    private var lastPma = false

    /**
     * Shader variants are built lazily by the get*Shader methods and cached here; currentShader is
     * whichever one useShader bound last.
     */
    private var plainShader: ShaderProgram? = null
    private var discardShader: ShaderProgram? = null
    private var pmaShader: ShaderProgram? = null
    private var currentShader: ShaderProgram? = null

    /**
     * render copies flushCount here before zeroing it, so this holds the number of draw
     * submissions (flushes plus direct renderable and drawable draws) of the previous frame.
     */
    private var previousQuadCount = 0
    private var flushCount = 0
    private var totalQuadCount = 0
    private var quadCount = 0
    private var batchQuadCount = 0
    private var disposed = false

    /**
     * Each vertex takes 12 floats: position at 0-1, texture u,v at 2-3, color multiplier RGBA at
     * 4-7 and color offset RGBA at 8-11, matching the four attribute pointers in flush; the array
     * holds 2048 quads × 4 vertices × 12 = 98304 floats.
     */
    private val vertexFloats = 12
    private val vertexData = FloatArray(2048 * 4 * vertexFloats)
    /**
     * Six indices per quad for 2048 quads; the highest vertex index, 8191, fits in a Short.
     */
    private val indexData = ShortArray(2048 * 6)

    private val vertexBuffer = FloatVertexBuffer(vertexData.size)
    private val indexBuffer = createIndexBuffer()

    /**
     * The defines select the shader variant; only three combinations are requested: plain, PMA
     * only, and WITH_DISCARD only.
     */
    private fun createShader(pma: Boolean, withDiscard: Boolean): ShaderProgram {
        val defines = LinkedHashSet<String>()
        if (withDiscard) {
            defines += "WITH_DISCARD"
        }

        if (pma) defines += "PMA"

        return renderer.resourceCache.loadShader(renderer, "shaders/render_batch.glsl", defines)
    }

    /**
     * Filled once because the pattern never changes: quad i uses vertices 4i..4i+3 as triangles
     * (0,1,2) and (0,2,3), so quad 2 yields 8,9,10,8,10,11. This runs from the indexBuffer
     * initializer, which needs indexData declared above it.
     */
    private fun createIndexBuffer(): ShortIndexBuffer {
        // Two triangles per quad
        for (i in 0 until 2048) {
            val base = i * 4
            val idx = i * 6

            indexData[idx + 0] = (base + 0).toShort()
            indexData[idx + 1] = (base + 1).toShort()
            indexData[idx + 2] = (base + 2).toShort()
            indexData[idx + 3] = (base + 0).toShort()
            indexData[idx + 4] = (base + 2).toShort()
            indexData[idx + 5] = (base + 3).toShort()
        }

        val buffer = ShortIndexBuffer(indexData.size)
        buffer.upload(indexData)
        return buffer
    }

    /**
     * Flushes pending quads first so they end up beneath this object. The scissor rectangle is
     * renderer.renderStats when set, else the object's clip rect, and it throws if both are null.
     */
    private fun drawRenderable(msr: ShaderDrawable) {
        flush()
        val gl = GL
        val scissor = renderer.renderStats ?: (msr.worldClipRect ?: throw IllegalStateException("Required value was null."))
        // A clip rectangle of zero area turns scissoring off, so the object draws unclipped.
        val needScissor = scissor.getArea() > 0f
        if (needScissor) {
            gl.enable(gl.getScissorTest())
            // Recovers the viewport height from the projection's y scale (a scale of -2/600 gives
            // 600) and flips y because GL scissor boxes start at the bottom left: a clip at y=100
            // with height 50 becomes 600-100-50 = 450.
            val h = (-2.0/ renderer.projectionMatrix[5]).roundToInt()
            gl.scissor(
                scissor.getX().toInt(),
                h - scissor.getY().toInt() - scissor.getHeight().toInt(),
                scissor.getWidth().toInt(),
                scissor.getHeight().toInt()
            )
        }

        msr.render(renderer, renderer.projectionMatrix)

        if (needScissor) {
            gl.disable(gl.getScissorTest())
        }
        flushCount++
    }

    /**
     * A child that is not world-visible is skipped together with its whole subtree.
     */
    private fun drawChildren(doc: DisplayObjectContainer) {
        val children = doc.children
        val n = children.size
        for (i in 0 until n) {
            val child = (children[i] as DisplayObject)
            if (child.isWorldVisible()) {
                drawObject(child)
            }
        }
    }

    /**
     * Flushes, then clears the renderer's extra transform and clip override while the drawable
     * draws itself, restoring both afterwards so later quads in the pass still see them.
     */
    private fun drawDrawable(drawable2: Drawable2) {
        flush()
        val t = renderer.transform
        val c = renderer.renderStats
        renderer.transform = null
        renderer.renderStats = null
        drawable2.draw(renderer)
        renderer.transform = t
        renderer.renderStats = c
        flushCount++
    }

    /**
     * Shapes are never premultiplied, so any premultiplied batch is flushed before one is added;
     * lastTexture is left as it is, so a shape can join the batch of sprites before it.
     */
    private fun appendShape(shape: ColorSheet) {
        val clipRect = renderer.renderStats ?: shape.worldClipRect ?: throw IllegalStateException("Required value was null.")
        val depth = shape.layerIndex
        val flags = shape.getFrameCount()
        // The first matching case flushes; one flush is enough because it empties the whole batch.
        when {
            batchQuadCount >= 2048 -> flush()
            lastDepth != -1 && lastDepth != depth -> flush()
            lastFlags != flags -> flush()
            lastPma -> flush()
            lastClipRect != null && !lastClipRect!!.isEqualTo(clipRect) -> flush()
        }

        // Four corners of 2 floats each, in the same order as the sprite corners in appendBitmap.
        val vs = shape.vertices!!
        val cm = shape.colorOffsets

        val v0x = vs[0]
        val v0y = vs[1]
        val v1x = vs[2]
        val v1y = vs[3]
        val v2x = vs[4]
        val v2y = vs[5]
        val v3x = vs[6]
        val v3y = vs[7]

        val wm = shape.worldTransform
        val pmatrix = renderer.transform

        val a: Float
        val b: Float
        val c: Float
        val d: Float
        val tx: Float
        val ty: Float

        // When the renderer holds an extra 2×3 transform, it is composed in front of the world
        // transform. Either way x' = a*x + b*y + c and y' = d*x + ty*y + tx; with wm =
        // [2,0,10,0,2,5] and no extra transform, corner (3,4) maps to (16,13).
        if (pmatrix != null) {
            a = pmatrix[0] * wm[0] + pmatrix[1] * wm[3]
            b = pmatrix[0] * wm[1] + pmatrix[1] * wm[4]
            c = pmatrix[0] * wm[2] + pmatrix[1] * wm[5] + pmatrix[2]

            d = pmatrix[3] * wm[0] + pmatrix[4] * wm[3]
            ty = pmatrix[3] * wm[1] + pmatrix[4] * wm[4]
            tx = pmatrix[3] * wm[2] + pmatrix[4] * wm[5] + pmatrix[5]
        } else {
            a = wm[0]
            d = wm[3]
            b = wm[1]
            ty = wm[4]
            c = wm[2]
            tx = wm[5]
        }

        // World alpha scales only the fourth color component of each vertex.
        val alpha = shape.worldAlpha

        // Float offset of this quad in vertexData; quad 3 starts at 3 × 48 = 144.
        val i = batchQuadCount * 4 * vertexFloats

        vertexData[i + 0] = a * v0x + b * v0y + c
        vertexData[i + 1] = d * v0x + ty * v0y + tx
        // Shapes leave u,v unwritten, zero the multiplier slots and carry their color in the
        // offset slots.
        vertexData[i + 4] = 0f
        vertexData[i + 5] = 0f
        vertexData[i + 6] = 0f
        vertexData[i + 7] = 0f
        vertexData[i + 8] = cm[0]
        vertexData[i + 9] = cm[1]
        vertexData[i + 10] = cm[2]
        vertexData[i + 11] = cm[3] * alpha

        vertexData[i + 12 + 0] = a * v1x + b * v1y + c
        vertexData[i + 12 + 1] = d * v1x + ty * v1y + tx
        vertexData[i + 12 + 4] = 0f
        vertexData[i + 12 + 5] = 0f
        vertexData[i + 12 + 6] = 0f
        vertexData[i + 12 + 7] = 0f
        vertexData[i + 12 + 8] = cm[4]
        vertexData[i + 12 + 9] = cm[5]
        vertexData[i + 12 + 10] = cm[6]
        vertexData[i + 12 + 11] = cm[7] * alpha

        vertexData[i + 12 * 2 + 0] = a * v2x + b * v2y + c
        vertexData[i + 12 * 2 + 1] = d * v2x + ty * v2y + tx
        vertexData[i + 12 * 2 + 4] = 0f
        vertexData[i + 12 * 2 + 5] = 0f
        vertexData[i + 12 * 2 + 6] = 0f
        vertexData[i + 12 * 2 + 7] = 0f
        vertexData[i + 12 * 2 + 8] = cm[8]
        vertexData[i + 12 * 2 + 9] = cm[9]
        vertexData[i + 12 * 2 + 10] = cm[10]
        vertexData[i + 12 * 2 + 11] = cm[11] * alpha

        vertexData[i + 12 * 3 + 0] = a * v3x + b * v3y + c
        vertexData[i + 12 * 3 + 1] = d * v3x + ty * v3y + tx
        vertexData[i + 12 * 3 + 4] = 0f
        vertexData[i + 12 * 3 + 5] = 0f
        vertexData[i + 12 * 3 + 6] = 0f
        vertexData[i + 12 * 3 + 7] = 0f
        vertexData[i + 12 * 3 + 8] = cm[12]
        vertexData[i + 12 * 3 + 9] = cm[13]
        vertexData[i + 12 * 3 + 10] = cm[14]
        vertexData[i + 12 * 3 + 11] = cm[15] * alpha

        // These keys decide whether the next quad can join this batch.
        lastDepth = depth
        lastClipRect = clipRect
        lastFlags = flags
        batchQuadCount++
        quadCount++
    }

    /**
     * Appends one textured quad. Unlike appendShape, it also splits batches on texture identity
     * and on a change of the premultiplied flag taken from isTextureReady.
     */
    private fun appendBitmap(bmc: TextureSprite) {
        val subTexture = bmc.textureOrThrow ?: throw IllegalStateException("Required value was null.")
        val frame = subTexture.frame
        val flags = bmc.getFrameCount()
        val clipRect = renderer.renderStats ?: (bmc.worldClipRect ?: throw IllegalStateException("Required value was null."))
        val texture = subTexture.texture
        // When the texture is not flipped, every v is mirrored to 1 - v.
        val flipV = !texture.isFlipped()
        val depth = bmc.layerIndex
        val pma = bmc.isTextureReady
        when {
            batchQuadCount >= 2048 -> flush()
            lastTexture != null && lastTexture !== texture -> flush()
            lastDepth != -1 && lastDepth != depth -> flush()
            lastFlags != flags -> flush()
            lastPma != pma -> flush()
            lastClipRect != null && !lastClipRect!!.isEqualTo(clipRect) -> flush()
        }
        val cm = bmc.colorMultipliers
        val co = bmc.colorOffsets
        val texW = texture.getWidth()
        val texH = texture.getHeight()
        // World alpha is applied to the multiplier alpha.
        val alpha = bmc.worldAlpha

        val vs = bmc.vertices
        val width = frame.getWidth()
        val height = frame.getHeight()
        val v0x: Float
        val v0y: Float
        val v1x: Float
        val v1y: Float
        val v2x: Float
        val v2y: Float
        val v3x: Float
        val v3y: Float
        // Without explicit vertices the quad is the frame-sized rectangle (0,0),(w,0),(w,h),(0,h),
        // matching the UV corner order below.
        if (vs != null) {
            v0x = vs[0]
            v0y = vs[1]
            v1x = vs[2]
            v1y = vs[3]
            v2x = vs[4]
            v2y = vs[5]
            v3x = vs[6]
            v3y = vs[7]
        } else {
            v0x = 0f
            v0y = 0f
            v1x = width
            v1y = 0f
            v2x = width
            v2y = height
            v3x = 0f
            v3y = height
        }
        val wm = bmc.worldTransform
        val pmatrix = renderer.transform

        val a: Float
        val b: Float
        val c: Float
        val d: Float
        val tx: Float
        val ty: Float

        if (pmatrix != null) {
            a = pmatrix[0] * wm[0] + pmatrix[1] * wm[3]
            b = pmatrix[0] * wm[1] + pmatrix[1] * wm[4]
            c = pmatrix[0] * wm[2] + pmatrix[1] * wm[5] + pmatrix[2]

            d = pmatrix[3] * wm[0] + pmatrix[4] * wm[3]
            ty = pmatrix[3] * wm[1] + pmatrix[4] * wm[4]
            tx = pmatrix[3] * wm[2] + pmatrix[4] * wm[5] + pmatrix[5]
        } else {
            a = wm[0]
            d = wm[3]
            b = wm[1]
            ty = wm[4]
            c = wm[2]
            tx = wm[5]
        }

        val i = batchQuadCount * 4 * vertexFloats

        if (batchQuadCount > 50000) {
            CrashReporter.setLong("vIndex", i.toLong())
            CrashReporter.setString("sprite.name", bmc.name)
            CrashReporter.setString("sprite", bmc.toString())
            CrashReporter.setString("parent.name", (bmc.parent ?: throw IllegalStateException("Required value was null.")).name)
            CrashReporter.setString(
                "parent",
                bmc.parent.toString()
            )
            throw IllegalStateException("too many myQuadCounts=$batchQuadCount")
        }

        if (i > 100000) {
            CrashReporter.setLong("vIndex", i.toLong())
            CrashReporter.setString("sprite.name", bmc.name)
            CrashReporter.setString("sprite", bmc.toString())
            CrashReporter.setString("parent.name", (bmc.parent ?: throw IllegalStateException("Required value was null.")).name)
            CrashReporter.setString(
                "parent",
                bmc.parent.toString()
            )
            throw IllegalStateException("The index is too big")
        }

        vertexData[i + 0] = a * v0x + b * v0y + c
        vertexData[i + 1] = d * v0x + ty * v0y + tx

        var pos = 2
        // UVs are the frame's corners divided by the texture size: a frame at (64,0) sized 32×32
        // in a 256×256 texture gives u=0.25, v=0 at corner 0, written as v=1 when mirrored.
        var u = frame.getX() / texW
        var v = frame.getY() / texH
        vertexData[i + pos++] = u
        vertexData[i + pos++] = if (flipV) 1 - v else v

        vertexData[i + pos++] = cm[0]
        vertexData[i + pos++] = cm[1]
        vertexData[i + pos++] = cm[2]
        vertexData[i + pos++] = cm[3] * alpha

        vertexData[i + pos++] = co[0]
        vertexData[i + pos++] = co[1]
        vertexData[i + pos++] = co[2]
        vertexData[i + pos++] = co[3]

        // pos jumps to the start of the next vertex's 12-float slot.
        pos = 12 + 0
        vertexData[i + pos++] = a * v1x + b * v1y + c
        vertexData[i + pos++] = d * v1x + ty * v1y + tx

        u = (frame.getX() + frame.getWidth()) / texW
        v = frame.getY() / texH
        vertexData[i + pos++] = u
        vertexData[i + pos++] = if (flipV) 1 - v else v

        vertexData[i + pos++] = cm[4]
        vertexData[i + pos++] = cm[5]
        vertexData[i + pos++] = cm[6]
        vertexData[i + pos++] = cm[7] * alpha

        vertexData[i + pos++] = co[4]
        vertexData[i + pos++] = co[5]
        vertexData[i + pos++] = co[6]
        vertexData[i + pos++] = co[7]

        pos = 12 * 2 + 0
        vertexData[i + pos++] = a * v2x + b * v2y + c
        vertexData[i + pos++] = d * v2x + ty * v2y + tx

        u = (frame.getX() + frame.getWidth()) / texW
        v = (frame.getY() + frame.getHeight()) / texH
        vertexData[i + pos++] = u
        vertexData[i + pos++] = if (flipV) 1 - v else v

        vertexData[i + pos++] = cm[8]
        vertexData[i + pos++] = cm[9]
        vertexData[i + pos++] = cm[10]
        vertexData[i + pos++] = cm[11] * alpha

        vertexData[i + pos++] = co[8]
        vertexData[i + pos++] = co[9]
        vertexData[i + pos++] = co[10]
        vertexData[i + pos++] = co[11]

        pos = 12 * 3 + 0
        vertexData[i + pos++] = a * v3x + b * v3y + c
        vertexData[i + pos++] = d * v3x + ty * v3y + tx

        u = frame.getX() / texW
        v = (frame.getY() + frame.getHeight()) / texH
        vertexData[i + pos++] = u
        vertexData[i + pos++] = if (flipV) 1 - v else v

        vertexData[i + pos++] = cm[12]
        vertexData[i + pos++] = cm[13]
        vertexData[i + pos++] = cm[14]
        vertexData[i + pos++] = cm[15] * alpha

        vertexData[i + pos++] = co[12]
        vertexData[i + pos++] = co[13]
        vertexData[i + pos++] = co[14]
        vertexData[i + pos++] = co[15]

        // Records every batch key, including texture and pma, which appendShape leaves unset.
        lastTexture = texture
        lastDepth = depth
        lastFlags = flags
        lastClipRect = clipRect
        lastPma = pma
        batchQuadCount++
        quadCount++
    }

    private fun getPlainShader(): ShaderProgram {
        if (plainShader == null) {
            plainShader = createShader(false,false)
        }
        return plainShader!!
    }

    private fun getPmaShader(): ShaderProgram {
        if (pmaShader == null) {
            pmaShader = createShader(true,false)
        }
        return pmaShader!!
    }

    private fun getDiscardShader(): ShaderProgram {
        if (discardShader == null) {
            discardShader = createShader(false,true)
        }
        return discardShader!!
    }


    /**
     * Only records and binds; flush still chooses and binds its own shader from lastPma.
     */
    private fun useShader(shader: ShaderProgram) {
        currentShader = shader
        shader.bind()
    }

    /**
     * Only the two GPU buffers are released; the cached shaders are left as they are.
     */
    fun dispose() {
        disposed = true
        vertexBuffer.dispose()
        indexBuffer.dispose()
    }

    /**
     * Submits the buffered quads as one indexed draw and empties the batch. With no quads it does
     * nothing. If the batch's texture is not ready, its quads are dropped undrawn and only the
     * count, texture and clip keys are reset.
     */
    fun flush() {
        if (batchQuadCount == 0) return

        val texture = lastTexture
        if (texture != null) {
            if (texture.isReady()) {
                texture.bind(0)
            } else {
                batchQuadCount = 0
                lastTexture = null
                lastClipRect = null
                return
            }
        }
        flushCount++

        val gl = GL
        gl.enable(gl.getBlend())
        // Layer 0 uses ONE_MINUS_SRC_ALPHA as the destination factor; while paused it blends alpha
        // separately, otherwise premultiplied batches use SRC_ALPHA and the rest ONE as source
        // factor. Other layers blend with (ONE, SRC_ALPHA).
        if (lastDepth == 0) {
            if (renderer.isPaused) {
                gl.blendFuncSeparate(
                    gl.getBlendOne(),
                    gl.getBlendOneMinusSrcAlpha(),
                    gl.getBlendSrcAlpha(),
                    gl.getBlendOneMinusSrcAlpha()
                )
            } else {
                gl.blendFunc(if (lastPma) gl.getBlendSrcAlpha() else gl.getBlendOne(), gl.getBlendOneMinusSrcAlpha())
            }
        } else {
            gl.blendFunc(gl.getBlendOne(), gl.getBlendSrcAlpha())
        }
        val needScissor = lastClipRect != null && lastClipRect!!.getArea() > 0f
        if (needScissor) {
            gl.enable(gl.getScissorTest())
            val h = (-2.0/ renderer.projectionMatrix[5]).roundToInt()
            gl.scissor(
                lastClipRect!!.getX().toInt(),
                h - lastClipRect!!.getY().toInt() - lastClipRect!!.getHeight().toInt(),
                lastClipRect!!.getWidth().toInt(),
                lastClipRect!!.getHeight().toInt()
            )
        }

        val shader = if (lastPma) getPmaShader() else getPlainShader()

        useShader(shader)
        val boundShader = currentShader ?: throw IllegalStateException("Required value was null.")
        boundShader.bind()

        boundShader.setMatrix3("uMVMatrix", renderer.projectionMatrix, 1)

        gl.enableVertexAttribArray(0)
        gl.enableVertexAttribArray(1)
        gl.enableVertexAttribArray(2)
        gl.enableVertexAttribArray(3)

        vertexBuffer.bind(0)
        // The count passed here is batchQuadCount * 4 * vertexFloats.
        vertexBuffer.upload(vertexData, 0, batchQuadCount * 4 * vertexFloats)

        // Stride in bytes: 12 floats × 4 bytes = 48; offsets 0, 2, 4 and 8 follow the vertex
        // layout.
        val stride = vertexFloats * 4

        gl.vertexAttribPointer(0, 2, gl.getFloatType(), false, stride, vertexBuffer, 0)
        gl.vertexAttribPointer(1, 2, gl.getFloatType(), false, stride, vertexBuffer, 2)
        gl.vertexAttribPointer(2, 4, gl.getFloatType(), false, stride, vertexBuffer, 4)
        gl.vertexAttribPointer(3, 4, gl.getFloatType(), false, stride, vertexBuffer, 8)

        // Six indices per quad, drawn from the prefilled index buffer that covers up to 2048
        // quads.
        val indices = batchQuadCount * 6
        gl.drawElements(gl.getTriangles(), indices, gl.getUnsignedShortType(), indexBuffer)

        gl.disableVertexAttribArray(0)
        gl.disableVertexAttribArray(1)
        gl.disableVertexAttribArray(2)
        gl.disableVertexAttribArray(3)

        gl.bindBuffer(gl.getElementArrayBuffer(), 0)
        if (needScissor) {
            gl.disable(gl.getScissorTest())
        }
        // Resets the batch keys except lastDepth and lastFlags.
        batchQuadCount = 0
        lastTexture = null
        lastClipRect = null
        lastPma = false
    }

    /**
     * Draws one frame. It requires a stage and clears to the stage color, then draws the visible
     * children and flushes what is left. Afterwards getPreviousQuadCount holds last frame's draw
     * submissions and getQuadCount this frame's quad total.
     */
    fun render() {
        val s = renderer.stage ?: throw IllegalStateException("Required value was null.")
        quadCount = 0
        val gl = GL

        // clear
        gl.clearColor(s.rgb[0], s.rgb[1], s.rgb[2], 1.0f)
        gl.clear(gl.getColorBufferBit())
        previousQuadCount = flushCount
        flushCount = 0

        // render stage
        useShader(getPlainShader())
        val children = s.children
        val n = children.size
        for (i in 0 until n) {
            val child = children[i] as DisplayObject
            if (child.isWorldVisible()) {
                drawObject(child)
            }
        }
        flush()
        renderer.onReset()
        totalQuadCount = quadCount
        quadCount = 0
    }

    /**
     * Draws one object and its subtree. With a mask, the mask is drawn first with color writes off
     * except alpha, setting stencil 1 wherever it covers, and the object is then drawn only where
     * the stencil equals 1.
     */
    fun drawObject(dob: DisplayObject) {
        val mask = dob.mask
        if (mask != null) {
            // Pending quads must be submitted before the stencil state changes, or they would be
            // masked too.
            flush()
            val gl = GL

            gl.clear(gl.getStencilBufferBit())

            gl.colorMask(false, false, false, true)

            gl.stencilFunc(gl.getStencilAlways(), 1, gl.getStencilMask())
            gl.stencilOp(gl.getStencilReplace(), 0, gl.getStencilMask())
            gl.enable(gl.getStencilTest())
            useShader(getDiscardShader())
            drawObject(mask)
            flush()
            useShader(getPlainShader())
            gl.colorMask(true, true, true, true)

            gl.stencilFunc(gl.getStencilEqual(), 1, gl.getStencilMask())
            gl.stencilOp(gl.getStencilKeep(), 0, -1)
            // GL errors from the mask setup are logged, not thrown.
            val errCode = gl.getError()
            if (errCode != gl.getNoError()) {
                logError("Error: " + gl.getErrorString(errCode))
            }
        }

        // The object's own quad or draw comes before its children, so children are drawn on top; a
        // Drawable2 is drawn through draw and its children are not walked here.
        when (dob) {
            is ColorSheet -> appendShape(dob)
            is TextureSprite -> appendBitmap(dob)
            is ShaderDrawable -> drawRenderable(dob)
        }

        when (dob) {
            is Drawable2 -> drawDrawable(dob)
            is DisplayObjectContainer -> drawChildren(dob)
        }

        if (mask != null) {
            // The masked subtree is flushed while the stencil test is still on, so its last quads
            // are clipped too.
            flush()
            val gl = GL
            gl.disable(gl.getStencilTest())
        }

        if (mask != null) {
            lastObject = null
            flush()
        }
    }

    /**
     * Number of draw submissions in the previous frame, not quads.
     */
    fun getPreviousQuadCount(): Int {
        return previousQuadCount
    }

    /**
     * Total quads appended during the last completed render.
     */
    fun getQuadCount(): Int {
        return totalQuadCount
    }

    fun isDisposed(): Boolean {
        return disposed
    }
}
