/*
 * Shows the chance of precipitation as a label and a percentage in one row, kept current by
 * listening to the moment model. The constructor builds the hidden row and subscribes,
 * updateChance decides visibility and writes the texts, and dispose drops the subscription. The
 * owning screen positions the row in its layout and relayouts when the row's visibility or size
 * changes.
 */
package app.hud

import app.core2.Config
import app.graphics.HorizontalLayout
import i18n.Strings
import app.tooltip.Control
import app.tooltip.DisplayGroup
import rs.lib.mp.gl.ui.Button2
import kotlin.math.roundToInt
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener

class PrecipitationChance(private val screen: LandscapeHudView) {

    private val chanceNumberButton: Button2
    private val chanceLabelButton: Button2
    /**
     * Every moment model change reruns updateChance.
     */
    private val modelListener = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent?) {
            updateChance()
        }
    }

    /**
     * Starts hidden; only updateChance makes it visible.
     */
    val chanceView: Control

    init {
        val stage = this.screen.requireStage()

        val rsProxy = stage.sceneTracker
        val density = rsProxy.density
        val rsView = rsProxy.theme

        val buttonsLayout = HorizontalLayout()
        val container = DisplayGroup(buttonsLayout).apply { isAutoLayout = true }

        // The label is not interactive, unlike the number button.
        chanceLabelButton = Button2().apply {
            name = "yo-transparent-button"
            isInteractive = false
            setup()
            setMinWidth(0f)
            label.style = rsView.labelStyle
        }
        container.addChild(chanceLabelButton)

        chanceNumberButton = Button2().apply {
            name = "yo-transparent-button"
            setup()
            setMinWidth(0f)
            setMinHeight(0f)
            label.style = rsView.labelStyle
        }
        container.addChild(chanceNumberButton)

        chanceView = Control(container).apply {
            name = "precipitationChance"
            isInteractive = false
            isVisible = false

            var padding = density * 4f
            paddingHorizontal = padding
            paddingVertical = padding
        }

        // Subscribed here and removed only by dispose, so dispose must be called to drop the
        // subscription.
        screen.window.glModel.momentModel.onChange.add(modelListener)

        chanceView.isVisible = false
        updateChance()

    }

    /**
     * Missing precipitation gives NaN, which hides the row, as do sound, test mode, a pending live
     * transition or any layout mode other than 0.
     */
    private fun updateChance() {
        val window = this.screen.window
        val weather = window.glModel.momentModel.weather

        val precipitation = weather.sky.precipitation
        val probability = if(precipitation.have()) precipitation.probability else Float.NaN

        val showChance = !probability.isNaN()
                && !Config.soundEnabled
                && !Config.testMode
                && !window.momentController.isLiveTransitionPending
                && screen.layoutMode == 0

        // The screen is invalidated only when visibility actually changes, not on every model
        // change.
        if(chanceView.isVisible != showChance) {
            chanceView.isVisible = showChance
            screen.invalidate()
        }

        if(!showChance) return

        val mode = precipitation.mode
        val chanceLabelText = when(mode) {
            "rain" -> Strings.translate("Rain chance")
            "snow" -> Strings.translate("Snow chance")
            else -> Strings.translate("Precipitation chance")
        }

        chanceLabelButton.setText(chanceLabelText)

        // The probability is a fraction: 0.374 becomes 37.4, rounds to 37 and shows as "37%".
        val chanceValueText = (probability * 100).roundToInt().toString() + "%"
        chanceNumberButton.setText(chanceValueText)
        chanceView.invalidateAll()
    }

    fun dispose() {
        screen.window.glModel.momentModel.onChange.remove(modelListener)
    }

    /**
     * Reruns the same check and text update as a model change.
     */
    fun refresh() {
        updateChance()
    }
}
