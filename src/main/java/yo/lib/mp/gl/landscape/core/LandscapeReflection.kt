/*
 * Renders mirrored copies of registered display objects into a reflection pass. The pass is
 * cleared to the sky colour when one is set, otherwise to the landscape background colour. When
 * this is added to a stage, it posts setup to the renderer that creates the atlas texture and pass
 * and then sets renderTextureReady; draw does nothing until then. Viewport changes resize the pass
 * and texture, and a dropped surface disposes the pass and builds a new one. Each ReflectionItem
 * supplies its object, an alpha and a vertical offset of its mirror line.
 */
package yo.lib.mp.gl.landscape.core

import landscape.LandscapeContext
import app.core2.Config
import app.render.GL
import gl.ReflectionPass
import rs.lib.mp.pixi.AtlasFactory
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Drawable2
import rs.lib.mp.pixi.MatrixUtils
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Texture

class LandscapeReflection(private val context: LandscapeContext) : DisplayObjectContainer(), Drawable2 {
    private var reflectionPass: ReflectionPass? = null
    private var rendering = false
    /**
     * Only read in doStageRemoved; when true, removal from the stage also disposes this object.
     */
    private var disposeOnStageRemove = false
    var renderTextureReady = false
    /** The colour the reflection is cleared to (the sky's reflection), else the background's. */
    private var skyColor: Int? = null
    lateinit var renderTexture: Texture
    private var reflections = ArrayList<ReflectionItem>()
    private val clipTransform = MatrixUtils.createIdentity3()
    private val clipRect = Rectangle()
    private val tmpPoint = Point3()

    init {
        name = "landscapeReflection"
    }

    fun setSkyColor(value: Int) {
        skyColor = value
    }

    /**
     * The rebuild is deferred with postRunnable, and the isDisposed check skips it if this was
     * disposed before the runnable ran.
     */
    private fun onRendererResize(e: Any) {
        val stage = checkNotNull(stage)
        stage.renderer.postRunnable {
            if (isDisposed) return@postRunnable
            rebuildReflectionPass()
        }
    }


    /**
     * The old pass is disposed and set to null so rebuildReflectionPass creates a fresh pass
     * instead of resizing the old one.
     */
    private fun onSurfaceDropped(e: Any) {
        val stage = checkNotNull(stage)
        stage.renderer.postRunnable {
            if (isDisposed) return@postRunnable
            reflectionPass?.let {
                it.dispose()
                reflectionPass = null
            }
            rebuildReflectionPass()
        }
    }

    /**
     * Returns early when off stage; renderTexture must already be initialized, which the runnable
     * from doStageAdded does before its own call. A newly created pass is ended at once, and
     * render later brackets each frame with begin and end.
     */
    private fun rebuildReflectionPass() {
        val stage = this.stage ?: return
        val renderer = stage.renderer
        val w = renderer.viewportWidth
        val h = renderer.viewportHeight
        renderTexture.setSize(w, h)
        val reflectionPass = reflectionPass
        if (reflectionPass == null) {
            val reflectionPass = ReflectionPass(renderer, w, h)
            reflectionPass.end()
            this.reflectionPass = reflectionPass
        } else {
            reflectionPass.resize(w, h)
        }
    }

    /** The batch renderer draws the reflection once the posted setup has built its pass. */
    override fun draw(renderer: MpPixiRenderer) {
        if (renderTextureReady) render(renderer)
    }

    override fun render(renderer: MpPixiRenderer) {
        // draw calls this only after renderTextureReady is set, which happens after the pass is
        // built.
        val reflectionPass = checkNotNull(reflectionPass)
        reflectionPass.begin()
        reflectionPass.drawTexture(0, renderTexture, true)
        if (Config.debugMode) {
            reflectionPass.mark("LandscapeReflection.render()")
        }
        // The colour is packed as 0xRRGGBB; for example 0x336699 gives a clear colour of 0.2, 0.4,
        // 0.6 with alpha 1.
        val c = skyColor ?: context.backgroundInfo.color
        GL.setClearColor((c shr 16 and 0xFF) / 255f, (c shr 8 and 0xFF) / 255f, (c and 0xFF) / 255f, 1f)
        GL.setViewport(GL.viewport)
        rendering = true
        // Each item is drawn with a temporary transform, clip rectangle and scale factor, which
        // are reset after it so later drawing is unaffected.
        renderer.pause()
        for (r in reflections) {
            val dob = r.displayObject
            tmpPoint.x = 0f
            // The mirror line is the object's pivot Y plus the item's offset, converted to global
            // coordinates.
            tmpPoint.y = dob.pivotY + r.offset
            dob.localToGlobal(tmpPoint, tmpPoint)
            val clipY = tmpPoint.y
            // Mirror the object vertically around the reflection line
            MatrixUtils.setIdentity(clipTransform)
            // With m[4] at -1 and m[5] at twice clipY, y maps to 2*clipY - y; for example, with
            // clipY 100, y 80 maps to 120.
            val m = clipTransform
            m[2] = 0f
            m[4] = -1f
            m[5] = clipY * 2
            val wr = dob.worldClipRect
            // The world clip rect is mirrored the same way: its top maps to y4 and its bottom to
            // y3. With clipY 100, top 40 and height 30, y4 is 160 and y3 is 130, so the clip spans
            // 130 to 160.
            val y4 = -(wr.top - clipY) + clipY
            val y3 = -(wr.top + wr.height - clipY) + clipY
            clipRect.set(wr)
            clipRect.y = y3
            clipRect.height = y4 - y3
            renderer.transform = clipTransform
            renderer.renderStats = clipRect
            // The item's alpha is passed through scaleFactor and reset to 1 after each object.
            renderer.scaleFactor = r.alpha
            renderer.renderObject(dob)
            renderer.transform = null
            renderer.renderStats = null
            renderer.scaleFactor = 1f
        }
        renderer.resume()
        rendering = false
        reflectionPass.end()
    }

    /**
     * renderTexture may be uninitialized if this is disposed before the posted setup ran.
     */
    override fun doDispose() {
        if (this::renderTexture.isInitialized) {
            renderTexture.dispose()
        }
        reflectionPass?.dispose()
    }

    /**
     * The viewport size is read now but used later in the runnable. Any earlier texture is
     * disposed there before it is replaced, so repeated stage adds keep one texture.
     */
    override fun doStageAdded() {
        val stage = checkNotNull(stage)
        val renderer = stage.renderer
        val batch = renderer.spriteBatch
        val w = renderer.viewportWidth
        val h = renderer.viewportHeight
        renderer.postRunnable {
            if (isDisposed) return@postRunnable
            if (this::renderTexture.isInitialized) {
                renderTexture.dispose()
            }
            renderTexture = AtlasFactory.newAtlas(batch, w, h, 4, 28, 0)
            rebuildReflectionPass()
            renderTextureReady = true
        }
        renderer.viewportChangedEvent.add(::onRendererResize)
        renderer.onSurfaceDropped.add(::onSurfaceDropped)
    }

    /**
     * The listeners are removed with the same bound function references that doStageAdded added.
     */
    override fun doStageRemoved() {
        val stage = checkNotNull(stage)
        val renderer = stage.renderer
        renderer.viewportChangedEvent.remove(::onRendererResize)
        renderer.onSurfaceDropped.remove(::onSurfaceDropped)
        if (disposeOnStageRemove && !isDisposed) {
            dispose()
        }
    }

    /**
     * Items are drawn in list order.
     */
    fun addReflection(reflection: LandscapeReflection.ReflectionItem) {
        reflections.add(reflection)
    }

    fun removeReflection(reflection: LandscapeReflection.ReflectionItem) {
        reflections.remove(reflection)
    }

    /**
     * offset is open so subclasses can move the mirror line relative to the object's pivot.
     */
    open class ReflectionItem(dob: DisplayObject) {
        val displayObject: DisplayObject = dob
        var alpha = 1f
        open val offset: Float = 0f
    }
}
