/*
 * A fading tooltip that places itself next to a target rectangle and removes itself once it has
 * faded out. show() sets fadingOut and calls updateFade, which fades in or out depending on that
 * flag and on the anchor's visibility. A finger release, the auto-hide timer and anchor changes
 * all come back through onFadeDone or updateFade. When a fade to zero ends, finish() removes the
 * tooltip from its parent and dispatches a TooltipEvent on changeSignal. doStageAdded reads
 * fontStyle and the auto-hide delay, so both must be set before the tooltip joins the stage, and
 * positionAt needs the skin.
 */
package app.tooltip

import animation.Tween
import animation.TweenEvent
import animation.TweenListener
import app.anim.alphaProperty
import app.graphics.HorizontalLayout
import layout.LayoutContainer
import app.time.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsMotionEvent
import text2.FontStyle
import text2.TextFieldFactory

class RsTooltip : Control() {
    /**
     * Last hide trigger.
     * 0 - none, 1 - timer hit, 2 - finger hit.
     */
    @JvmField
    var mode = 0
    /**
     * Reading skin before setSkin has been called throws UninitializedPropertyAccessException.
     */
    private lateinit var skin: TooltipSkin
    private var text: String? = null
    private var label: TooltipLabel? = null

    lateinit var fontStyle: FontStyle
    private lateinit var targetRectangle: Rectangle
    private var fadeAnimation: Tween? = null
    private var autoHideTimer: DelayTimer? = null
    private var anchor: LayoutContainer? = null
    /**
     * Set to true by show() and back to false by onFadeDone. updateFade uses it as the fade-in
     * target.
     */
    private var fadingOut = false
    private val tooltipEvent: TooltipEvent = TooltipEvent()
    /**
     * If removing the tooltip leads back here through doStageRemoved, this flag makes the inner
     * call return at once.
     */
    private var finishing = false

    @JvmField
    var changeSignal: EventSignal<Any> = EventSignal()

    /**
     * align 2 places the tooltip below the target and 1 places it above; any other value makes
     * positionAt throw. padding, margin and offsetY are unscaled and get multiplied by the stage
     * scale.
     */
    private var align = 2
    private var padding = 8
    private var margin = 8
    private var offsetY = 2
    private val fadeDuration = 1000L

    /**
     * -1 means doStageAdded creates no auto-hide timer.
     */
    private var autoHideDelay: Long = -1

    private val motionListener = object : EventListener<RsMotionEvent> {
        override fun onEvent(e: RsMotionEvent?) {
            e as RsMotionEvent
            // Only a release hides the tooltip; presses and moves are ignored.
            if (e.isRelease()) {
                this@RsTooltip.mode = 2
                onFadeDone()
            }
        }
    }

    private val timerListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            this@RsTooltip.mode = 1
            onFadeDone()
        }
    }

    private val invalidateListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            updateFade()
        }
    }

    init {
        // The tooltip starts hidden at alpha 0, so the first show() fades in from nothing.
        super.isVisible = false
        alpha = 0f
    }

    private fun animateVisibility(isVisible: Boolean) {
        // The tooltip is already hidden and the request is to hide, so no fade starts.
        if (!this.isVisible && !isVisible) {
            return
        }
        val value = fadeAnimation
        if (value != null && value.isRunning()) {
            // Stopping the running fade keeps only one fade going at a time.
            value.stop()
        }
        var fadeAnimation = fadeAnimation
        if (fadeAnimation == null) {
            // The tween is created once and then reused, so its end listener is attached only
            // once.
            fadeAnimation = alphaProperty(this)
            fadeAnimation.setDuration(fadeDuration)
            this.fadeAnimation = fadeAnimation
            fadeAnimation.addListener(object : TweenListener {

                override fun onAnimationEnd(animation: TweenEvent) {
                    // A skipped end is ignored and leaves visibility and the parent unchanged.
                    if (animation.skipped) {
                        return
                    }
                    // Writing super.isVisible avoids the override, which would also snap alpha.
                    // After a fade-out alpha is 0, so the tooltip becomes invisible.
                    super@RsTooltip.isVisible = alpha != 0f
                    // The tooltip's own visibility, not this first fade's isVisible argument.
                    if (!this@RsTooltip.isVisible) {
                        finish()
                    }
                }

            })
        }
        fadeAnimation.setTarget(if (isVisible) 1f else 0f)
        if (isVisible) {
            // The tooltip is made visible before a fade-in starts. A fade-out leaves it visible
            // until onAnimationEnd.
            super.isVisible = true
        }
        fadeAnimation.start()
    }

    private fun finish() {
        if (finishing) {
            return
        }
        finishing = true
        parent?.removeChild(this)
        finishing = false
        // The event is dispatched after the guard is cleared, even if there was no parent to
        // remove the tooltip from.
        changeSignal.dispatch(tooltipEvent)
    }

    private fun updateFade() {
        var isVisible = fadingOut
        val anchor = anchor
        if (anchor != null) {
            isVisible = isVisible && anchor.isVisible
            // With the anchor hidden, any fade is stopped and the overridden setter hides the
            // tooltip and sets alpha to 0 at once. No fade runs and finish is not called here.
            if (!anchor.isVisible) {
                fadeAnimation?.let { fadeAnimation ->
                    if (fadeAnimation.isRunning()) {
                        fadeAnimation.stop()
                    }
                }
                this.isVisible = false
                return
            }
        }
        animateVisibility(isVisible)
    }

    /**
     * Called by the release and timer listeners. Clearing fadingOut makes updateFade fade out, but
     * a hidden anchor finishes the tooltip at once instead.
     */
    fun onFadeDone() {
        fadingOut = false
        val anchor = anchor
        if (anchor != null && !anchor.isVisible) {
            finish()
            return
        }
        updateFade()
    }

    fun show() {
        fadingOut = true
        updateFade()
    }

    fun setAlign(value: Int) {
        if (align == value) {
            return
        }
        align = value
        invalidate()
    }

    fun setMargin(value: Int) {
        if (margin == value) {
            return
        }
        margin = value
        invalidate()
    }

    fun setAnchor(anchor: LayoutContainer?) {
        // The anchor listener exists only while the tooltip is on the stage, because doStageAdded
        // and doStageRemoved add and remove it. So it is swapped here only when a stage is
        // present.
        if (stage != null) {
            this.anchor?.changedSignal?.removeListener(invalidateListener)
        }
        this.anchor = anchor
        if (stage != null && anchor != null) {
            anchor.changedSignal?.addListener(invalidateListener)
        }
    }

    /**
     * Centres the tooltip on r horizontally and puts it below or above r, with the pointer height
     * plus the scaled offsetY between them. It then clamps the position inside the stage by the
     * scaled margin. Example: scale 2 makes margin 16, and r.x 0, r.width 20 and width 100 give x
     * = -40, which is clamped to 16. The pointer centre is then 10 - 16 = -6, and the skin clamps
     * that to half the pointer's width.
     */
    fun positionAt(r: Rectangle) {
        targetRectangle = r
        val stage = requireStage()
        val scale = stage.sceneTracker.scale
        var margin = (margin * scale).toInt()
        // validate comes first so that width and height equal the label's size.
        validate()
        var x = (r.x + r.width / 2 - width / 2.0f).toInt()
        // 2 - below the target, 1 - above it
        val y: Int = when (align) {
            2 -> {
                (r.y + r.height).toInt() + (skin.pointer.height + offsetY * scale).toInt()
            }
            1 -> {
                (r.y - height).toInt() - (skin.pointer.height + offsetY * scale).toInt()
            }
            else -> throw Error("Unexpected align=$align")
        }
        if (x < margin) {
            x = margin
        }
        val maxRight = (stage.width - width - margin).toInt()
        if (x > maxRight) {
            x = maxRight
        }
        // A y above the margin is pinned to the margin. The result is then capped so the bottom
        // edge stays one margin above the bottom of the stage.
        var top = margin
        if (y >= margin) {
            top = y
        }
        val maxTop = (stage.height - height - margin).toInt()
        if (top > maxTop) {
            top = maxTop
        }
        this.x = x.toFloat()
        this.y = top.toFloat()
        // The pointer position is measured from the tooltip's own left edge.
        val centerX = ((r.x + r.width / 2) - x).toFloat()
        skin.setPointerX(centerX)
        skin.setAlign(align)
    }

    fun setText(value: String?) {
        text = value
        // Before the tooltip joins the stage label is null, and doStageAdded applies the stored
        // text instead.
        label?.text = value
    }

    fun setSkin(value: TooltipSkin) {
        skin = value
        applySkin(value)
    }

    override fun doInit() {
        super.doInit()
        isInteractive = true
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val stage = requireStage()
        val scale = stage.sceneTracker.scale
        // A new label is built from fontStyle each time the tooltip is added to the stage.
        val textField = TextFieldFactory.createTextField(fontStyle)
        val b = TooltipLabel(textField)
        (b.layout as HorizontalLayout).setPadding(padding * scale)
        text?.let {
            b.text = it
        }
        setContent(b)

        if (!maxWidth.isNaN()) {
            // A NaN maxWidth means no limit. Example: maxWidth 300, padding 8 and scale 2 give a
            // text width of 300 - 32 = 268.
            b.textField.maxWidth = maxWidth - padding * 2 * scale
        }

        label = b
        // A timer is started only when a delay other than -1 was set.
        if (autoHideDelay != (-1).toLong()) {
            val j = DelayTimer(autoHideDelay, 1)
            j.changeEvent?.addListener(timerListener)
            j.start()
            autoHideTimer = j
        }
        val anchor = anchor
        if (anchor != null) {
            anchor.changedSignal?.addListener(invalidateListener)
        }
        onMotion.addListener(motionListener)
    }

    override fun doStageRemoved() {
        onMotion.removeListener(motionListener)
        autoHideTimer?.let {
            it.changeEvent?.removeListener(timerListener)
        }
        autoHideTimer = null
        fadeAnimation?.let {
            it.stop()
            it.dispose()
            fadeAnimation = null
        }
        super.doStageRemoved()
        val anchor = anchor
        if (anchor != null) {
            anchor.changedSignal?.removeListener(invalidateListener)
        }
        // Leaving the stage always ends in finish(), which dispatches the change event even if no
        // fade took place.
        finish()
    }

    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            super.isVisible = value
            // Setting isVisible snaps alpha to 1 or 0 with no fade. The fade code writes
            // super.isVisible so it keeps the alpha the tween left.
            alpha = if (value) 1f else 0f
        }

    override fun getSkin() = skin

    /** The tooltip takes its label's size, which positionAt places and the skin fills. */
    override fun validate() {
        label?.let {
            it.validate()
            // The label's size becomes the tooltip's size. Before doStageAdded there is no label,
            // so the size stays unchanged.
            setSize(it.width, it.height)
        }
        super.validate()
    }

    fun setColor2(color: Int) {
        // The skin's color setter recolours both its background and its pointer.
        skin.color = color
    }

    fun setAutoHideDelay(value: Long) {
        autoHideDelay = value
    }


    inner class TooltipEvent : Event("RsTooltip") {
        private val owner = this@RsTooltip
    }

    companion object
}
