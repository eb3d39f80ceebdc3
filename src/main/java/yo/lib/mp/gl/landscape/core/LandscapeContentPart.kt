package yo.lib.mp.gl.landscape.core

import landscape.LandscapeContext
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Group
import sound.SoundManager

/**
 * Content drawn over the landscape (rain, snow) that follows the landscape context. Its content is
 * visible while it is visible and on stage, and plays while it is visible and set to play; it
 * hears the context's changes (onDelta) while it is on stage, and is laid out (doLayout) while its
 * content is visible and its size is known.
 */
abstract class LandscapeContentPart(val context: LandscapeContext) : Group() {
    private var play = false
    private var contentVisible = false
    private var contentPlay = false
    private var onStage = false

    private val contextListener = EventListener<DeltaEvent> { e -> onDelta(e) }

    fun isContentVisible(): Boolean = contentVisible

    fun isContentPlay(): Boolean = contentPlay

    fun setPlay(value: Boolean) {
        if (play == value) return
        play = value
        validateContent()
    }

    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            if (isVisible == value) return
            super.isVisible = value
            validateContent()
        }

    fun getSoundManager(): SoundManager = context.soundManager

    protected open fun onDelta(event: DeltaEvent) {
    }

    protected open fun doContentVisible(visible: Boolean) {
    }

    protected open fun doContentPlay(play: Boolean) {
    }

    protected open fun doLayout() {
    }

    override fun layout() {
        if (contentVisible && !width.isNaN() && !height.isNaN()) doLayout()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        onStage = true
        context.onChange.add(contextListener)
        validateContent()
    }

    override fun doStageRemoved() {
        onStage = false
        context.onChange.remove(contextListener)
        validateContent()
        super.doStageRemoved()
    }

    override fun doDispose() {
        context.onChange.remove(contextListener)
        super.doDispose()
    }

    private fun validateContent() {
        val visible = isVisible && onStage && !isDisposed
        if (contentVisible != visible) {
            contentVisible = visible
            doContentVisible(visible)
            if (visible) layout()
        }
        val playing = visible && play
        if (contentPlay != playing) {
            contentPlay = playing
            doContentPlay(playing)
        }
    }
}
