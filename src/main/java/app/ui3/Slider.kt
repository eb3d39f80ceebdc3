/*
 * Renders a horizontal slider from a thin line, a square thumb and an optional text label under
 * them. A press sets the value from where it lands on the line and starts a drag. Each move then
 * shifts that start value by the horizontal distance from the press point, scaled by the line
 * width. A release ends the drag and fires onDragEnd. setValue clamps to the min/max range and,
 * only while on stage, moves the thumb, refreshes the label and fires onValueChanged. The line,
 * thumb and motion listener exist only between doStageAdded and doStageRemoved.
 */
package app.ui3

import layout.LayoutContainer
import app.core2.logError
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.ColorSheet
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.RsMotionEvent
import text2.FontStyle
import text2.TextField
import text2.TextFieldFactory
import text2.setText
import rs.lib.mp.pixi.setInteractive
import rs.lib.mp.pixi.setColor
import rs.lib.mp.pixi.setHeight

open class Slider: LayoutContainer() {

    @JvmField
    var onValueChanged = EventSignal<Any>()
    @JvmField
    var onDragEnd = EventSignal<Any>()
    private lateinit var line: ColorSheet
    private lateinit var thumb: ColorSheet
    private var skin: FontStyle? = null
    private var label: TextField? = null

    private var minValue = 0f
    private var maxValue = 1f
    private var dragValue = 0f
    /**
     * Turns the value into label text, which follows the prefix.
     */
    private var formatter: ValueFormatter? = null
    // 1 = idle, 2 = dragging
    private var dragState = 1
    private var prefix: String? = null
    private var value = 0f
    private var enabled = true
    /**
     * Reused on every move rather than allocating a new point.
     */
    private val tmpPoint = Point3()
    private var dragStart: Point3? = null

    private val motionListener: EventListener<RsMotionEvent> = object : EventListener<RsMotionEvent> {
        override fun onEvent(event: RsMotionEvent) {
            if (!enabled) {
                return
            }
            if (event.isPress()) {
                event.consumed = true
                this@Slider.onPressStart(event)
            } else {
                if (event.isMove()) {
                    this@Slider.onDragMove(event)
                } else {
                    if (event.isRelease()) {
                        event.consumed = true
                        this@Slider.onPressEnd(event)
                    }
                }
            }
        }
    }

    init {
        this.setSize(200f, 20f)
        this.setInteractive(true)
    }

    private fun onDragMove(it: RsMotionEvent) {
        // A move without a press seen here, a hover or one after the release, drags nothing.
        if (this.dragState != 2) {
            return
        }
        this.updateDragValue(it)
    }

    private fun updateDragValue(e : RsMotionEvent) {
        val tmpPoint = this.tmpPoint
        tmpPoint.x = e.x.toFloat()
        tmpPoint.y = e.y.toFloat()
        this.globalToLocal(this.tmpPoint, this.tmpPoint)
        // dragStart is set in onPressStart, which is the only place dragState becomes 2, so it is
        // non-null here.
        val dist = this.tmpPoint.x - checkNotNull(this.dragStart).x
        // Example: with min 0, max 10 and a line width of 200, a move 40 units right gives ratio
        // 0.2, so the value becomes dragValue + 2.
        var ratio = dist / this.line.width
        this.setValue(this.dragValue + (this.maxValue - this.minValue) * ratio)
    }

    private fun onPressStart(e : RsMotionEvent) {
        this.dragState = 2
        val eventPoint = Point3(e.x.toFloat(), e.y.toFloat())
        // dragStart is the same Point3 that globalToLocal overwrites next, so it ends up in local
        // coordinates, which matches the local x compared in updateDragValue.
        this.dragStart = eventPoint
        this.globalToLocal(eventPoint, eventPoint)
        val currentX = eventPoint.x - this.line.x
        val ratio = currentX / this.line.width
        // Example: with line.x 0, width 200 and range 0 to 10, a press at local x 50 gives ratio
        // 0.25 and a value of 2.5.
        this.dragValue = this.minValue + ratio * (this.maxValue - this.minValue)
        this.setValue(this.dragValue)
    }

    private fun onPressEnd(it: RsMotionEvent) {
        if (this.dragState != 2) {
            return
        }
        this.dragState = 1
        this.onDragEnd.dispatch(null)
    }

    fun setSkin(skin : FontStyle?) {
        this.skin = skin
    }

    fun setPrefix(prefix : String?) {
        this.prefix = prefix
        this.refreshLabel()
    }

    private fun updateLabel(text : String?) {
        // Without a skin no label is ever created, and the skin is read only at creation, so a
        // later setSkin does not restyle an existing label.
        if (this.skin == null) return
        var field = this.label
        if (field == null) {
            field = TextFieldFactory.createTextField(this.skin!!)
            this.addChild(field)
            this.label = field
        }
        field.setText(text ?: "")
        this.invalidate()
    }

    fun setMaxValue(value : Float) {
        maxValue = value
    }

    fun setMinValue(value : Float) {
        minValue = value
    }

    fun setValue(value : Float) {
        // NaN never equals the stored value, so it passes this check and is caught by the next
        // one.
        if (this.value == value) {
            return
        }
        if (value.isNaN()) {
            logError("RsSlider.setValue(), value is Float.NaN")
            return
        }
        this.value = value
        // The clamp tests the incoming value, replacing the stored one with the nearest bound.
        if (value < this.minValue) {
            this.value = this.minValue
        }
        if (value > this.maxValue) {
            this.value = this.maxValue
        }
        // Off stage the value is only stored; doStageAdded later positions the thumb from it.
        if (this.stage == null) {
            return
        }
        updateThumbPosition()
        this.refreshLabel()
        this.onValueChanged.dispatch(null)
    }

    fun setFormatter(value : ValueFormatter?) {
        this.formatter = value
        this.refreshLabel()
    }

    fun getValue() : Float {
        return value
    }

    override fun doStageRemoved() {
        // The listener is removed along with the line and thumb, so no motion event reaches them
        // after removal.
        this.onMotion.removeListener(motionListener)
        this.removeChild(this.line)
        this.removeChild(this.thumb)
        super.doStageRemoved()
    }

    /**
     * Line and thumb are rebuilt on every stage add and removed in doStageRemoved, as the listener
     * is, so motion events arrive only while on stage.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        // S scales sizes by screen density; the line's width of 4 is replaced by the slider width
        // in doLayout.
        val S = this.requireStage().sceneTracker.dpiScale

        this.line = ColorSheet()
        this.line.setColor(0xeeeeee)
        this.line.setSize(4f, 4 * S)
        this.addChild(this.line)
        this.thumb = ColorSheet()
        updateThumbColor()
        this.thumb.setSize(8 * S, 8 * S)
        this.addChild(this.thumb)
        this.refreshLabel()
        updateThumbPosition()
        this.onMotion.addListener(this.motionListener)
    }

    private fun updateThumbPosition() {
        val ratio = (this.value - this.minValue) / (this.maxValue - this.minValue)
        thumb.x = line.x + line.width * ratio
        val lineCenterY = line.y + line.height / 2
        thumb.y = lineCenterY - thumb.height/2
    }

    private fun refreshLabel() {
        val labelValue = this.formatter?.format(this.value)
        val prefix = this.prefix ?: ""
        val text = prefix + labelValue
        // The text is built first but only applied while on stage, where updateLabel still needs a
        // skin.
        if (this.stage == null) {
            return
        }
        this.updateLabel(text)
    }

    override fun doLayout() {
        val S = this.requireStage().sceneTracker.dpiScale
        this.line.y = 8 * S
        this.line.width = this.width
        updateThumbPosition()
        val f = this.label
        if (f != null) {
            f.x = 0f
            // The label sits 2*S below the bottom of the line.
            f.y = this.line.y + this.line.height + 2 * S
        }
        // lineCenterY holds line.y + line.height, the bottom of the line.
        val lineCenterY = line.y + line.height
        // Example: with S = 2 and no label, the bottom is 16 + 8 + 32 = 56, which becomes the
        // slider height.
        val labelHeight = f?.height ?: (16 * S)
        val bottom = lineCenterY + labelHeight
        this.setHeight(bottom)
    }

    private fun updateThumbColor() {
        // Blue when enabled and grey otherwise; the color is only applied when the thumb is built
        // in doStageAdded.
        this.thumb.color = if (this.enabled) 0x5479af else 0x555555
    }


    abstract class ValueFormatter {
        abstract fun format(value: Float): String
    }

    companion object {

    }

}
