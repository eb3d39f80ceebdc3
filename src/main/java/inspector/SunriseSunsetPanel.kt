/*
 * Shows the sunrise and sunset times side by side, each as an icon plus a text field inside a
 * horizontal group built once in start(). update() formats both times with the current time
 * settings and writes the lowercased translation of "Absent" when a time is 0. It then invalidates
 * the layout and applies the inspector's colors, and refresh() only reapplies those colors.
 * getView(), update() and refresh() all need start() to have run first.
 */
package inspector

import app.graphics.HorizontalLayout
import i18n.Strings
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import text2.TextFieldFactory
import app.texture.AssetHub
import time.TimeFormatter
import app.time.ViewItem as TimeFormatterSettings
import app.tooltip.DisplayGroup
import app.tooltip.TooltipLabel
import text2.setText
import rs.lib.mp.pixi.setWidth
import rs.lib.mp.pixi.setAlpha

class SunriseSunsetPanel : InspectorPart() {
    private var initialized = false

    private lateinit var sunriseLabel: TooltipLabel
    private lateinit var sunsetLabel: TooltipLabel
    private lateinit var container: DisplayGroup

    override fun start() {
        // A second start() returns here, so the labels are not rebuilt and the group's children
        // are not replaced.
        if (initialized) return
        initialized = true

        val scale = Stage.getInstance().getUiManager().getDpiScale()
        container = DisplayGroup(
            HorizontalLayout().apply {
                this.setItemSpacing(10 * scale)
            }
        )

        // The icon gap (4), item spacing (10) and label width (75) are all multiplied by the DPI
        // scale, so at a scale of 2 each text field is 150 wide.
        val icInset = 4 * scale

        val sunriseText = TextFieldFactory.createTextField(getInspector().fontStyle)
        sunriseText.alignment = 0
        val labelWidth = 75 * scale
        sunriseText.setWidth(labelWidth)
        val sunrise = AssetHub.getInstance().getUiAtlas().requireImage("sunrise")
        sunriseLabel = TooltipLabel(sunrise, sunriseText)
        container.addChild(sunriseLabel)
        sunriseLabel.setGap(icInset)
        (sunriseLabel.getLayout() as HorizontalLayout).setCrossAlignment(2)

        val sunsetText = TextFieldFactory.createTextField(getInspector().fontStyle)
        sunsetText.alignment = 0
        sunsetText.setWidth(labelWidth)
        val sunset = AssetHub.getInstance().getUiAtlas().requireImage("sunset")
        sunsetLabel = TooltipLabel(sunset, sunsetText)
        container.addChild(sunsetLabel)
        sunsetLabel.setGap(icInset)
        (sunsetLabel.getLayout() as HorizontalLayout).setCrossAlignment(2)
    }

    private fun updateColors() {
        val color = getInspector().getTextColor()
        val colorAlpha = getInspector().getTextAlpha()
        sunriseLabel.setColorLight(color)
        sunriseLabel.setAlpha(colorAlpha)
        sunsetLabel.setColorLight(color)
        sunsetLabel.setAlpha(colorAlpha)
    }

    override fun stop() {
    }

    override fun getView(): DisplayObject? {
        return container
    }

    override fun update() {
        // A millis value of 0 shows "Absent"; any other value is formatted with the current time
        // settings.
        var time = getInspector().momentModel.day.sunRiseSetTime.riseMillis
        var text = if (time == 0L) Strings.get("Absent").lowercase() else TimeFormatter.formatTime(TimeFormatterSettings.getCurrent(), time, false, true, false)
        sunriseLabel.setText(text)

        time = getInspector().momentModel.day.sunRiseSetTime.setMillis
        text = if (time == 0L) Strings.get("Absent").lowercase() else TimeFormatter.formatTime(TimeFormatterSettings.getCurrent(), time, false, true, false)
        sunsetLabel.setText(text)

        // Invalidated after both texts change so the group lays out its children again.
        container.invalidate()

        updateColors()
    }

    override fun refresh() {
        updateColors()
    }
}
