/*
 * A HUD button that starts the weather-report action. Visibility is worked out on the worker
 * thread: the selected location id must be "#home", the window mode must be neither 2 nor 3, and
 * Config.trackingEnabled and Config.soundEnabled must both be false. The result is then applied on
 * the button's thread controller. Location and option listeners are added after the button reaches
 * the stage and removed when it leaves, both on the worker thread.
 */
package app.hud

import app.core2.Analytics
import app.core2.Config
import app.core2.workerThread
import app.texture.AssetHub
import rs.lib.mp.gl.ui.Button2
import app.window.AppWindow
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.pixi.setVisible
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class WeatherReportButton(val window: AppWindow): Button2() {
    /**
     * The last value worked out on the worker thread, which may be ahead of what is on screen
     * until the posted update runs.
     */
    var visible = false
        private set

    val onLocationChange = EventListener<Event>() {
        updateVisibility()
    }

    private val optionsListener = EventListener<Event> {
        updateVisibility()
    }

    init {
        isInteractive = true
        useHandCursor = true
        add(TextureSprite(AssetHub.instance().uiAtlas.requireRegion("report_weather")))
        setSkin(window.glView.hud.defaultButtonSkin())
        // Set up now, which keeps the skin; the stage's setup would replace it once on the stage.
        setup()
    }

    private fun updateVisibility() {
        // Must run on the worker thread; every caller posts there first.
        workerThread.checkThread()

        val home = YoModel.locationManager.getSelectedId() == "#home"
        visible = window.mode != 3 && window.mode != 2 && home && !Config.trackingEnabled && !Config.soundEnabled

        threadController.post {
            // The button may be disposed before the posted update runs.
            if (isDisposed) return@post
            setVisible(visible)
        }

    }

    override fun doStageAdded() {
        super.doStageAdded()
        workerThread.post {
            if (isDisposed) return@post
            // Worked out once before subscribing, so the state is right even if no change event
            // ever fires.
            updateVisibility()
            YoModel.locationManager.onChange.add(onLocationChange)
            YoModel.options.onChange.add(optionsListener)
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        workerThread.post {
            YoModel.locationManager.onChange.remove(onLocationChange)
            YoModel.options.onChange.remove(optionsListener)
        }
    }

    override fun onAction() {
        // Analytics, the feature-seen mark and the event-bus action all run in this order on the
        // worker thread.
        workerThread.post {
            Analytics.logEvent("ugc_weather_button_action", null)
            GeneralOptions.markFeatureSeen("reportWeatherButton")
            window.eventBus.reportWeatherAction().invoke()
        }
    }

}
