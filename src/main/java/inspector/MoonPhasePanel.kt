/*
 * Shows the moon phase as a percentage next to an arrow whose tilt depends on whether the moon is
 * growing. start() builds the horizontal group, text field and arrow only once, and it must run
 * before getView(), update() or refresh() touch these lateinit fields. update() rebuilds the
 * label, rotates the arrow, invalidates the group's layout and applies the inspector's colors,
 * which refresh() alone also reapplies.
 */
package inspector

import app.graphics.HorizontalLayout
import i18n.Strings
import rs.lib.mp.pixi.DisplayObject
import text2.TextField
import text2.TextFieldFactory
import app.texture.AssetHub
import app.tooltip.DisplayGroup
import app.ui3.CenteredImageHolder
import kotlin.math.roundToInt
import text2.setText
import rs.lib.mp.pixi.setTextureFlags
import rs.lib.mp.pixi.setAlpha

class MoonPhasePanel : InspectorPart() {
    companion object

    private lateinit var container: DisplayGroup
    private lateinit var txt: TextField
    private var initialized = false
    private lateinit var arrow: CenteredImageHolder

    override fun start() {
        // Later start() calls return at once, so children are never added twice and the first
        // objects stay in use.
        if (initialized) return
        initialized = true

        container = DisplayGroup(HorizontalLayout().apply {
            setCrossAlignment(2)
        })
        container.name = "moonPhase"
        txt = TextFieldFactory.createTextField(getInspector().fontStyle)
        txt.alignment = 0
        container.addChild(txt)
        arrow = CenteredImageHolder(AssetHub.getInstance().getUiAtlas().requireImage("arrow1").apply {
            this.setTextureFlags(2)
        })
        container.addChild(arrow)
    }

    override fun stop() {
    }

    override fun getView(): DisplayObject? {
        return container
    }

    private fun updateColors() {
        container.setColorLight(getInspector().getTextColor())
        container.setAlpha(getInspector().getTextAlpha())
    }

    override fun update() {
        var label = Strings.get("Moon Phase")
        val astro = getInspector().momentModel.astro
        val fraction = astro.sunMoonState.moonPhase
        // moonPhase is scaled as a fraction: 0.476 becomes 47.6, which rounds to 48, giving the
        // translated "Moon Phase" followed by " 48%".
        label += " " + (fraction * 100f).roundToInt() + "%"
        txt.setText(label)
        // Arrow angle in radians, depending on whether the moon is growing
        val rotate = (if (getInspector().momentModel.day.isMoonGrowing) -155f else -25f) * Math.PI / 180f

        arrow.setRotationFlipped(rotate.toFloat())
        // Invalidated after the text and rotation change so the group lays out its children again.
        container.invalidate()

        updateColors()
    }

    override fun refresh() {
        updateColors()
    }
}
