/*
 * Builds the moon from three layers, each centred on its pivot: a back, a body using the last
 * phase frame, and a shadow movie clip holding all sixteen phase frames. showPhase picks the
 * shadow frame for a given phase. The back and shadow take the tint, while the body is left for an
 * outside colour transform. In debug mode the sprite is interactive, and while it is on stage each
 * tap steps the phase by 0.05.
 */
package landscape.glow

import app.core2.Config
import app.util2.TextUtils2
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.SubTexture
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.getHeight
import rs.lib.mp.pixi.getWidth
import rs.lib.mp.pixi.setColor
import rs.lib.mp.pixi.setInteractive
import rs.lib.mp.pixi.setPivotX
import rs.lib.mp.pixi.setPivotY
import rs.lib.mp.pixi.setRotation
import rs.lib.mp.pixi.setScale
import rs.lib.mp.pixi.setVisible

class MoonSprite(atlas: TextureAtlas): DisplayObjectContainer() {
    private var phase = 0f
    private val frameDispatcher = TapListener()
    private val backSprite: Sprite
    val bodySprite: Sprite
    private val shadowSprite: MovieClip
    /**
     * Starting from 0, the 21st tap takes the phase to 1.05, which is past 1.02, so it wraps back
     * to 0.
     */
    private val frameListener = object : TapListener.TapHandler() {
        override fun handle(e: RsMotionEvent) {
            phase += 0.05f
            if (phase > 1.02) phase = 0f
            showPhase(phase)
        }
    }

    init {
        name = "Moon"
        if (Config.debugMode) setInteractive(true)
        val shadowList = ArrayList<SubTexture>()
        for (i in 0..15) {
            val number = TextUtils2.twoDigits(i)
            // Every region from moon_phase_00 to moon_phase_15 must exist in the atlas, or
            // construction throws.
            shadowList.add(checkNotNull(atlas.findRegion("moon_phase_$number")))
        }
        val backRegion = atlas.findRegion("moon_back")
        backSprite = Sprite(backRegion)
        backSprite.name = "back"
        backSprite.setPivotX(backSprite.getWidth() / 2)
        backSprite.setPivotY(backSprite.getHeight() / 2)
        addChild(backSprite)
        val bodyRegion = shadowList[15]
        bodySprite = Sprite(bodyRegion)
        bodySprite.name = "body"
        bodySprite.setPivotX(bodySprite.getWidth() / 2)
        bodySprite.setPivotY(bodySprite.getHeight() / 2)
        bodySprite.layerIndex = 1
        addChild(bodySprite)
        shadowSprite = MovieClip(shadowList.toTypedArray())
        shadowSprite.name = "shadow"
        shadowSprite.setPivotX(shadowSprite.getWidth() / 2)
        shadowSprite.setPivotY(shadowSprite.getHeight() / 2)
        shadowSprite.setColor(0xffffff)
        shadowSprite.setScale(1.1f)
        addChild(shadowSprite)
    }

    override fun doAdded() {
        super.doAdded()
        if (Config.debugMode) {
            frameDispatcher.attach(this, frameListener)
        }
    }

    override fun doRemoved() {
        super.doRemoved()
        if (Config.debugMode) {
            frameDispatcher.detach()
        }
    }

    fun setTint(tint: Int) {
        backSprite.setColor(tint)
        shadowSprite.setColor(tint)
    }

    fun showPhase(phase: Float) {
        // The frame index falls as the phase rises. Phase 0.5 gives int(8.5) - 1 = 7. Phase 0
        // gives 16, which is stepped down to the last frame, 15. Any phase above 1 - 1/17 (about
        // 0.941) gives -1.
        var frameIndex = ((1 - phase) * 17).toInt() - 1
        if (frameIndex == 16) frameIndex--

        // Below the first frame the shadow is hidden once the phase passes 0.95
        var visible = true
        // Between about 0.941 and 0.95 the shadow stays visible on frame 0.
        if (frameIndex < 0) {
            if (phase > 0.95) visible = false
            frameIndex = 0
        }

        shadowSprite.setVisible(visible)
        if (visible) shadowSprite.gotoFrame(frameIndex)
    }

    fun setShadowRotation(radians: Float) {
        shadowSprite.setRotation(radians)
    }

    companion object Companion
}
