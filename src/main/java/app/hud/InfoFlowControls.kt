/*
 * Builds the vertical stack of HUD tiles and keeps it laid out and shown at the right times. The
 * constructor creates four tiles in a fixed order and adds each one to infoFlowContainer. It
 * subscribes to each tile's resize and visibility events, which invalidate the container and the
 * screen and recheck whether the stack may be shown. layoutControls places the visible tiles one
 * under another from a given top and sets the container's height to their total. In edit mode the
 * weather state panel's settings and reload events go to the window's event bus on the main
 * thread, and dispose undoes every subscription made here and disposes the tiles.
 */
package app.hud

import platform.Platform
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import ui.weather.WeatherStatePanel
import layout.LayoutContainer
import rs.lib.mp.pixi.setHeight
import rs.lib.mp.pixi.setVisible
import app.core2.AppRuntime
import app.core2.Config
import app.core2.IS_DEBUG
import app.core2.CrashReporter
import app.graphics.VerticalLayout
import app.ui3.AlertTile
import app.ui3.DebugVisibilityItem
import app.ui3.LandscapePanel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class InfoFlowControls(private val screen: LandscapeHudView) {
    /**
     * Tiles in the order they are stacked. The constructor fills it and layoutControls walks it
     * top to bottom, so list order is screen order.
     */
    private val controls = ArrayList<LayoutContainer>()
    private var weatherStatePanel: WeatherStatePanel = WeatherStatePanel(screen.window.glModel.momentModel)
    val feedbackWeather: WeatherStatePanel get() = weatherStatePanel

    /**
     * Registered only in edit mode. The result goes to the window's event bus on the main thread:
     * the currentSettings id signals onReady, and any other id is sent to the crash reporter and
     * handled as a cancel.
     */
    private val settingsListener: EventListener<String> = object: EventListener<String> {
        override fun onEvent(event: String) {
            AppRuntime.mainThread.post {
                val callbacks = screen.window.eventBus
                if ("currentSettings" == event) {
                    callbacks.onReady.invoke()
                } else {
                    CrashReporter.report(IllegalStateException("Unexpected event id"))
                    callbacks.onCancel.invoke()
                }
            }
        }
    }

    /**
     * Registered only in edit mode, on the panel's reload event. The panel's last error is read on
     * the calling thread and must be non-null, or checkNotNull throws before anything is posted.
     * The error then reaches the bus's handler on the main thread.
     */
    private val errorListener: EventListener<Any> = object: EventListener<Any> {
        override fun onEvent(event: Any) {
            val e = checkNotNull(weatherStatePanel.getLastError())
            AppRuntime.mainThread.post {
                screen.window.eventBus.errorHandler(e)
            }
        }
    }

    /**
     * Shared by every tile's resize event, so a size change in one tile relayouts the whole stack
     * and the screen.
     */
    private val invalidateListener = object: EventListener<Any> {
        override fun onEvent(event: Any) {
            invalidateAll()
        }
    }

    /**
     * Shared by every tile's visibility event, because a tile that appears or disappears changes
     * the stack's height.
     */
    private val stateListener = object: EventListener<rs.lib.mp.event.Event?> {
        override fun onEvent(event: rs.lib.mp.event.Event?) {
            invalidateAll()
        }
    }

    private val settingsChangeListener = object: EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            // The panel's views exist once it has reached the stage, where it updates itself.
            if (weatherStatePanel.isInitialized) weatherStatePanel.updateView()
        }
    }

    /**
     * Rechecks visibility on every screen change, since updateVisibility depends on the screen's
     * layout mode and active messages.
     */
    private val visibilityListener = object: EventListener<rs.lib.mp.event.Event> {
        override fun onEvent(event: rs.lib.mp.event.Event) {
            updateVisibility()
        }
    }

    /**
     * Container of all info flow controls.
     * It may have 0 as height in case all controls are invisible.
     */
    val infoFlowContainer: LayoutContainer
    private var currentTile: LandscapePanel
    private var alertTile: AlertTile
    private var debugVisibilityItem: DebugVisibilityItem


    init {
        VerticalLayout().setCrossAlignment(5)
        infoFlowContainer = LayoutContainer()
        infoFlowContainer.name = "info-flow"

        currentTile = CurrentTile(screen)
        controls.add(currentTile)

        alertTile = AlertTile(screen)
        controls.add(alertTile)

        // The panel may update only when the remote flag is on and both tracking and sound are off
        // in Config. It is added to the stack either way.
        val errorTileVisible = YoModel.remoteConfig.getBoolean("show_weather_error_feedback")
        weatherStatePanel.allowUpdates = errorTileVisible && !Config.trackingEnabled && !Config.soundEnabled
        controls.add(weatherStatePanel)
        weatherStatePanel.setReadConflict(screen.hudReadConflict)
        // Window mode 1 turns on edit mode, and only then are the settings and error listeners
        // attached.
        val editMode = screen.window.mode == 1
        weatherStatePanel.setEditMode(editMode)
        if (editMode) {
            weatherStatePanel.currentSettingsEvent.add(settingsListener)
            weatherStatePanel.reloadEvent.add(errorListener)
        }

        debugVisibilityItem = DebugVisibilityItem(screen)
        // The debug item's edit mode follows the debug build flag.
        debugVisibilityItem.setEditMode(IS_DEBUG)
        controls.add(debugVisibilityItem)

        val tileCount = controls.size
        // Each tile is wired to the two shared listeners and added as a child in list order.
        for (i in 0 until tileCount) {
            val tile = controls[i]
            tile.onResize.add(invalidateListener)
            tile.onVisibilityChange.add(stateListener)
            infoFlowContainer.addChild(tile)
        }
        screen.landscapeContext.onChange.add(settingsChangeListener)
        screen.changeEvent.add(visibilityListener)
        // Sets the initial visibility before any screen event arrives.
        updateVisibility()
    }

    /**
     * Marks both the container and the screen for relayout, then rechecks whether the stack may be
     * shown.
     */
    private fun invalidateAll() {
        infoFlowContainer.invalidate()
        screen.invalidate()
        updateVisibility()
    }

    /**
     * The stack shows only when the tutorial is done (or always on TV), the screen is in layout
     * mode 0 and no messages are active. For example, a TV in layout mode 2 hides it.
     */
    private fun updateVisibility() {
        var visible = Platform.isTv() || GeneralOptions.isTutorialComplete
        visible = visible && screen.layoutMode == 0 &&!screen.hasActiveMessages()
        infoFlowContainer.setVisible(visible)
    }

    /**
     * Public entry for callers outside this class to re-run the visibility check.
     */
    fun refreshVisibility() {
        updateVisibility()
    }

    /**
     * Each tile loses both shared listeners before it is disposed. The list is then emptied, so a
     * later layoutControls places nothing. The panel's listener removals run even when edit mode
     * never added them.
     */
    fun dispose() {
        val tileCount = controls.size
        for (i in 0 until tileCount) {
            val tile = controls[i]
            tile.onResize.remove(invalidateListener)
            tile.onVisibilityChange.remove(stateListener)
            tile.dispose()
        }
        controls.clear()
        weatherStatePanel.currentSettingsEvent.remove(settingsListener)
        weatherStatePanel.reloadEvent.remove(errorListener)
        screen.changeEvent.remove(visibilityListener)
        screen.landscapeContext.onChange.remove(settingsChangeListener)
    }

    /**
     * The stage is asserted non-null, so the screen must be on stage. Each visible tile gets a y
     * that starts at top and then becomes top plus the heights placed so far, each height followed
     * by a 4 dp gap. The container height therefore includes a trailing gap: two visible tiles of
     * 40 and 60 px at scale 1 give 40+4+60+4 = 108.
     */
    fun layoutControls(top: Float) {
        val stage = screen.stage!!
        val f = stage.uiManager.dpiScale
        val flowLayout = VerticalLayout()
        flowLayout.setCrossAlignment(5)
        LayoutContainer().name = "info-flow"

        // Gaps scale with the stage's DPI factor. At scale 2, tiles are 8 px apart and side
        // margins are 32 px.
        val controlGap = 4 * f
        val sideGap = 16 * f
        var infoFlowY = top
        val width = screen.width
        val temperatureRect = screen.inspectorFolderController.temperatureIndicator.view


        val controlCount = controls.size
        var infoFlowHeight = 0f

        var first = true
        for (i in 0 until controlCount) {
            val control = controls[i]
            // Hidden tiles take no space and add nothing to the height.
            if (!control.isVisible) continue
            var isDebugVisibility = false
            isDebugVisibility = control === debugVisibilityItem && debugVisibilityItem.isVisible
            var x: Float
            // By default a tile is centered on the screen width. Phones keep this for every tile
            // except the debug item.
            x = width/2 - control.width/2
            if (Platform.isPhone()) {
                // On phones the debug item spans the width minus two side gaps on each side.
                if (isDebugVisibility) {
                    val itemWidth = width - sideGap*4
                    x = sideGap*2
                    debugVisibilityItem.width = itemWidth
                }
                if (first) {
                    first = false
                }
            }
            else {
                // Off phones the tile fits between the forecast panel on the left and the
                // inspector on the right. When the inspector is not fully shown, the temperature
                // indicator is the right-hand obstacle instead.
                var freeRect: LayoutContainer = screen.inspectorFolderController.inspector
                val inspectorBounds = screen.inspectorFolderController.temperatureIndicator
                if (!screen.inspectorFolderController.inspectorView.isFullShown()) {
                    freeRect = inspectorBounds
                }
                // Width occupied from freeRect's left edge to the screen's right edge.
                var right = width - freeRect.x
                val forecastRect = screen.forecastPanelController.view
                val forecastRight = forecastRect.x + forecastRect.width
                var occupiedLeft: Float
                val availableWidth = width - (forecastRight + right + sideGap * 2)
                // If the tile doesn't fit between forecast and freeRect, it drops to the
                // temperature's row, then below the temperature, and finally below freeRect, where
                // the right side counts as free. Only this tile's y changes: the next tile is
                // still placed at top plus the accumulated height.
                if (availableWidth < control.width) {
                    infoFlowY = temperatureRect.y
                    occupiedLeft = temperatureRect.x + temperatureRect.width
                    if (width - (occupiedLeft + right + sideGap * 2) < control.width) {
                        infoFlowY = temperatureRect.y + temperatureRect.height + controlGap
                        if (width - (right + 0f + sideGap * 2) < control.width) {
                            infoFlowY = freeRect.y + freeRect.height + controlGap
                            right = 0f
                        }
                    }
                }
                // Centers the tile in the span from forecastRight plus a gap to freeRect's side
                // less a gap. For width 1000, forecastRight 300, freeRect.x 700 and scale 1, the
                // span is 316 to 684, so a 200 px tile gets x = 300+16+184-100 = 400.
                x = forecastRight + sideGap + (width - (forecastRight + right + sideGap * 2)) / 2 - control.width / 2
                // Keeps the tile's right edge at least a side gap left of freeRect, then clamps it
                // to the screen's left edge. The left clamp wins if both apply.
                if (x + control.width > freeRect.x - sideGap) {
                    x = freeRect.x - sideGap - control.width
                }
                if (x < 0) {
                    x = 0f
                }
                // The debug item is pinned at 200 dp and stretched to end two side gaps before
                // freeRect.
                if (isDebugVisibility) {
                    x = 200*f
                    val itemWidth = freeRect.x - x - sideGap * 2
                    control.width = itemWidth
                }
            }
            // toInt truncates toward zero, snapping positions to whole pixels.
            control.x = x.toInt().toFloat()
            control.y = infoFlowY.toInt().toFloat()
            infoFlowHeight += control.height + controlGap
            infoFlowY = top + infoFlowHeight
        }
        infoFlowContainer.setHeight(infoFlowHeight)
    }


}
