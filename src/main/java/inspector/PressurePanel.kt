/*
 * Shows air pressure with a trend arrow, or a formatted error, and hides itself when there is no
 * weather or the error is one to hide. start() builds the group, text field and arrow once.
 * update() decides visibility, label, arrow angle and arrow color from the weather and stores the
 * color and alpha in textColor and arrowAlpha. updateColors() applies those stored values, so
 * refresh() reuses the colors from the last update().
 */
package inspector

import app.core2.logError
import app.graphics.HorizontalLayout
import i18n.Strings
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.setColor
import rs.lib.mp.pixi.setTextureFlags
import text2.TextField
import text2.TextFieldFactory
import app.texture.AssetHub
import app.tooltip.DisplayGroup
import app.ui3.CenteredImageHolder
import yo.lib.mp.model.weather.WeatherUtil
import kotlin.math.abs
import rs.lib.mp.pixi.setWidth
import rs.lib.mp.pixi.setVisible
import rs.lib.mp.pixi.setMultColor

class PressurePanel : InspectorPart() {
    companion object {
        // Maps the pressure trend to the arrow angle; a steeper trend tilts the arrow further
        fun getArrowAngle(trend: Float): Float {
            if (java.lang.Float.isNaN(trend)) {
                logError("PressureArrow, trend is Float.NaN, trend=" + trend)
                return java.lang.Float.NaN
            }
            val abs = abs(trend)
            // The tilt depends on the trend's size: above 2/3 it is 70 degrees, above 0.23333333
            // it is 25, otherwise 0, which leaves the arrow at -90.
            val dt = if (abs > 2F / 3F) 70 else if (abs > 0.23333333F) 25 else 0

            // Rising trends subtract the tilt and falling ones add it: trend 0.5 gives -90 - 25 =
            // -115, trend -1.0 gives -90 + 70 = -20, and trend 0 gives -90.
            return -90 + if (trend > 0) -dt.toFloat() else dt.toFloat()
        }
    }

    private lateinit var container: DisplayGroup
    private lateinit var txt: TextField
    /**
     * Arrow color and alpha factor chosen by the last update(), kept so updateColors() can reapply
     * them without reading the trend again.
     */
    private var textColor = 16777215
    private var arrowAlpha = 1F
    private lateinit var arrow: CenteredImageHolder
    private var initialized = false

    override fun start() {
        if (initialized) return
        initialized = true

        // Item spacing (7.5) and text width (200) are multiplied by the DPI scale l, so at l = 2
        // the field is 400 wide.
        val l = Stage.getInstance().getUiManager().getDpiScale()
        container = DisplayGroup(HorizontalLayout().apply {
            setItemSpacing(7.5F * l)
        })
        txt = TextFieldFactory.createTextField(getInspector().fontStyle)
        txt.alignment = 0
        txt.setWidth(200 * l)
        container.addChild(txt)
        arrow = CenteredImageHolder(AssetHub.getInstance().getUiAtlas().requireImage("arrow1").apply { setTextureFlags(2) })
        arrow.setRotationFlipped((Math.PI / 180 * 30).toFloat())
        container.addChild(arrow)
    }

    private fun updateColors() {
        txt.setMultColor(getInspector().getTextColor())
        txt.alpha = getInspector().getTextAlpha()
        arrow.image.setColor(textColor)
        arrow.image.alpha = arrowAlpha * getInspector().getTextAlpha()
    }

    override fun update() {
        val app = AssetHub.getInstance()
        val hubMoment = getInspector().momentModel
        val formatter = WeatherUtil
        val weather = hubMoment.weather
        val pressure = weather.pressure
        val title = Strings.get("Pressure")
        var have = weather.have
        // Reset from the inspector at the start of each update, so a color set for an earlier
        // steep trend does not carry over.
        textColor = getInspector().getTextColor()
        arrowAlpha = getInspector().getTextAlpha()
        var error: String? = null
        var label = ""
        var showArrow = false

        if (have) {
            error = pressure.error
            if (error != null) {
                // An error either hides the whole panel, when shouldHideError says so, or replaces
                // the label with the formatted error and hides the arrow.
                if (formatter.shouldHideError(error)) have = false else label = formatter.formatError(title, error)
                showArrow = false
            } else {
                showArrow = have
            }
        }

        container.setVisible(have)
        // The early return leaves the label and colors as they were, since the container is
        // already hidden.
        if (!have) return

        if (error == null) {
            label = title + " " + WeatherUtil.formatPressureValue(weather)
            arrowAlpha = 1f
            val trend = pressure.trend
            if (!java.lang.Float.isNaN(trend)) {
                // Only a steep trend changes the arrow: it takes the fixed color and arrowAlpha
                // 0.7, so with a text alpha of 0.8 its alpha becomes 0.56. The text always uses
                // the inspector's color directly.
                val atColor = getArrowColor(trend)
                if (atColor != -1) {
                    textColor = atColor
                    arrowAlpha = 0.7f
                }
                val turnArrow = getArrowAngle(trend)
                arrow.setRotationFlipped(turnArrow)
            } else {
                // Without a trend value the pressure text still shows, but the arrow is hidden.
                showArrow = false
            }
        }
        txt.text = label
        container.invalidate()
        arrow.setVisible(showArrow)
        updateColors()
    }

    private fun getArrowColor(trend: Float): Int {
        // Uses the same threshold as the 70-degree tilt in getArrowAngle; -1 means that no special
        // color applies.
        return if (abs(trend) > 0.6666667f) {
            16535634
        } else -1
    }

    override fun stop() {
    }

    override fun getView(): DisplayObject? {
        return container
    }

    override fun refresh() {
        updateColors()
    }
}
