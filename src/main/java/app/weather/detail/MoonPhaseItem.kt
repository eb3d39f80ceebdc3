/*
 * Shows the moon phase as a translated title and percentage beside an arrow whose angle depends on
 * whether the moon is growing, both placed in one horizontal group. update rewrites the text and
 * rotation, invalidates the group, then colors it; refresh only recolors.
 */
package app.weather.detail

import app.graphics.HorizontalLayout
import app.texture.AssetHub
import app.tooltip.DisplayGroup
import app.ui3.CenteredImageHolder
import i18n.Strings
import rs.lib.mp.pixi.DisplayObject
import kotlin.math.PI
import kotlin.math.roundToInt
import text2.setText
import rs.lib.mp.pixi.setTextureFlags
import rs.lib.mp.pixi.setAlpha

class MoonPhaseItem : InfoItem() {
    /**
     * Reading the group builds both children through their own lazy delegates, the text first and
     * then the arrow.
     */
    private val group by lazy {
        val layout = HorizontalLayout()
        layout.setCrossAlignment(2)
        val group = DisplayGroup(layout)
        group.name = "moonPhase"
        group.addChild(phaseTextView)
        group.addChild(arrowSprite)
        group
    }

    private val phaseTextView by lazy { model.createTextField("[moonPhase]") }
    private val arrowSprite by lazy {
        val sprite = AssetHub.getInstance().getUiAtlas().requireImage("arrow1")
        sprite.setTextureFlags(2)
        val arrowSprite = CenteredImageHolder(sprite)
        arrowSprite
    }

    override fun start() {
    }

    private fun applyColors() {
        // Color and alpha are set on the group as a whole, not on each child.
        group.setColorLight(model.getTextColor())
        group.setAlpha(model.getTextAlpha())
    }

    override fun update() {
        val title = Strings.translate("Moon Phase")
        // The phase fraction is scaled to a rounded percent: 0.456 becomes 45.6, which rounds to
        // 46 and gives "46%".
        val percent = (model.momentModel.astro.sunMoonState.moonPhase * 100).roundToInt().toString() + "%"
        val text = "$title $percent"
        phaseTextView.setText(text)

        // the arrow points one way while the moon is growing and another while it wanes
        val rotationDegrees = if (model.momentModel.day.isMoonGrowing) -155f else -25f
        // Degrees are converted to radians: -155 gives about -2.71 and -25 about -0.44.
        arrowSprite.setRotationFlipped((rotationDegrees * PI / 180f).toFloat())

        group.invalidate()

        applyColors()
    }

    override fun stop() {
    }

    override val view: DisplayObject
        get() = group

    override fun refresh() {
        applyColors()
    }

    companion object
}
