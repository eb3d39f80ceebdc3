/*
 * Builds the waiting page shown while a loading task runs. It shows a location title, the current
 * temperature with a weather icon, the application name, a loading label and a progress bar. A
 * private Location and MomentModel feed the title and weather. Their change events, and the screen
 * task's progress and label signals, each trigger one refresh method that updates text and
 * invalidates. Subscriptions are made in onAttach and removed in onDetach, and onTaskChanged moves
 * the task ones when the screen swaps tasks. doLayout stacks title, temperature and icon downward
 * from above the centre, and stacks progress bar, loading label and application name upward from
 * the bottom.
 */
package app.waitscreen

import app.core2.Callback2
import app.core2.logError
import platform.Platform
import app.texture.AssetHub
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.task.Task2
import text2.TextField
import text2.TextFieldFactory
import ui.weather.WeatherIconView
import ui.BorderedProgressBar
import i18n.Strings
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.WeatherUtil
import kotlin.math.floor

/**
 * Owns its Location and MomentModel, which are created in init and released in doDispose.
 */
class WaitPage(screen: WaitScreen, locationManager: LocationManager) : ScreenPage(screen) {
    private var fallbackTitleKey = ""
    private var location: Location
    private var moment: MomentModel
    private var titleText: TextField
    private var weatherIcon: WeatherIconView? = null
    private var weatherGroup: DisplayObjectContainer
    private var temperatureText: TextField
    private var progressBar: BorderedProgressBar
    private var appNameText: TextField
    private var loadingText: TextField
    /**
     * Any moment change, whatever its delta, redraws the temperature and icon.
     */
    private val momentListener = EventListener { e: DeltaEvent -> this.reflectWeather() }
    private val locationListener = EventListener<Event> { updateTitle() }
    private val progressListener = EventListener<Event> { updateProgress() }
    /**
     * A new label changes the text width, so the label is re-centred at once instead of waiting
     * for doLayout.
     */
    private val labelListener = EventListener<Event> {
        updateLoadingLabel()
        updateLoadingPosition()
    }

    /**
     * Requires the screen's font styles and loadingTask to be set already: unset lateinit fonts
     * throw, and updateLoadingLabel at the end fails checkNotNull without a task.
     */
    init {
        location = Location(locationManager, "progressWaitPage")
        moment = MomentModel(location, "WaitScreen")
        var f = TextFieldFactory.createTextField(screen.mediumFontStyle)
        // Caps the title width at 250 density-scaled units.
        f.maxWidth = 250 * Platform.density
        titleText = f
        addChild(titleText)
        weatherGroup = DisplayObjectContainer()
        addChild(weatherGroup)
        f = TextFieldFactory.createTextField(screen.temperatureFontStyle)
        // Placeholder until reflectWeather runs.
        f.text = "?"
        temperatureText = f
        weatherGroup.addChild(temperatureText)
        appNameText = TextFieldFactory.createTextField(screen.mediumFontStyle)
        appNameText.text = Strings.localize("YoWindow Weather")
        appNameText.alpha = .7f
        addChild(appNameText)
        loadingText = TextFieldFactory.createTextField(screen.mediumFontStyle)
        loadingText.alpha = .7f
        addChild(loadingText)
        progressBar = BorderedProgressBar()
        progressBar.fillColor = 0x498cc9
        progressBar.borderColor = 0x1f5d94
        progressBar.progress = 0f
        addChild(progressBar)
        isInteractive = true
        updateLoadingLabel()
    }

    /**
     * Repeats the loading-label placement of doLayout (horizontally centred, 8 * scale above the
     * progress bar), so a label change needs no full layout; requires the page to be on a stage.
     */
    private fun updateLoadingPosition() {
        val stage = checkNotNull(this.stage)
        val scale = stage.sceneTracker.scale
        val text = loadingText
        val x = floor(this.width / 2 - text.width / 2)
        val y = floor(this.progressBar.y - 8 * scale - text.height)
        text.x = x
        text.y = y
    }

    private fun updateLoadingLabel() {
        val defaultText = Strings.localize("Loading") + "..."
        // A task without a label falls back to the localized "Loading..." text.
        val label = checkNotNull(screen.loadingTask).label
        loadingText.text = label ?: defaultText
    }

    private fun updateProgress() {
        val task = screen.loadingTask
        // A zero totalUnits hides the bar, which also keeps the division below from dividing by
        // zero.
        val isShow = task != null && task.totalUnits != 0
        progressBar.isVisible = isShow
        if (!isShow) {
            return
        }
        checkNotNull(task)
        var units = task.units.toFloat()
        // Overshooting units are logged and clamped unless totalUnits is -1: units 12 of 10
        // becomes 100%, while 3 of 10 gives setPercent(30).
        if (units > task.totalUnits && task.totalUnits != -1) {
            logError("units > totalUnits, units=" + units + ", totalUnits=" + task.totalUnits + ", task=" + task)
            units = task.totalUnits.toFloat()
        }
        val progress = units / task.totalUnits
        this.progressBar.setPercent(progress * 100)
    }

    private fun reflectWeather() {
        // Without a selected location, no temperature or icon is shown.
        if (location.id == null) {
            temperatureText.text = ""
            weatherIcon?.isVisible = (false)
            this.invalidate()
            return
        }

        // Weather is shown only when the temperature is a number and the data has not expired.
        val isShow = !java.lang.Float.isNaN(moment.weather.temperature.getValue()) && !moment.weather.isExpired()
        temperatureText.isVisible = isShow
        if (isShow) {
            val t = " " + WeatherUtil.formatTemperature(moment.weather, false, false)
            temperatureText.text = t
        }

        var icon = weatherIcon
        // The icon is built once, on first need, from the large weather icon frames of the shared
        // atlas, and is added to weatherGroup after the temperature text.
        if (icon == null) {
            val atlas = AssetHub.getInstance().getTextureAtlas()
            val frames = atlas.getSubTextures("weather_icons_large")
            icon = WeatherIconView(frames)
            weatherIcon = icon
            weatherGroup.addChild(icon)
        }
        icon.isVisible = (isShow)
        if (isShow) {
            icon.setWeather(moment.weather, this.moment.isNight)
        }
        this.invalidate()
    }

    private fun updateTitle() {
        val info = location.info
        // Until location info is available, the title shows the localized fallbackTitleKey.
        if (info == null) {
            titleText.text = Strings.localize(fallbackTitleKey)
            return
        }

        var s = info.formatTitleWithSubtitle()
        // Stub locations get no title at all.
        if (location.isStubLocation) {
            s = ""
        }
        titleText.text = s ?: ""
    }

    /**
     * The moment is enabled and the listeners subscribed before the three refreshes, so the page
     * shows current state at once and then follows changes.
     */
    override fun onAttach() {
        this.invalidate()
        moment.setEnabled(true)
        moment.onChange.add(momentListener)
        location.onChange.add(locationListener)
        val task = screen.loadingTask
        if (task != null) {
            task.onProgressSignal.add(progressListener)
            task.onLabelChangeSignal.add(labelListener)
        }
        updateProgress()
        updateTitle()
        reflectWeather()
    }

    /**
     * Undoes onAttach; the moment is disabled so it stops updating while the page is not shown.
     */
    override fun onDetach() {
        moment.onChange.remove(momentListener)
        location.onChange.remove(locationListener)
        moment.setEnabled(false)
        val t = screen.loadingTask

        if (t != null) {
            t.onProgressSignal.remove(progressListener)
            t.onLabelChangeSignal.remove(labelListener)
        }
    }

    /**
     * The progress and label listeners move to the new task.
     */
    override fun onTaskChanged(newTask: Task2?, oldTask: Task2?) {
        if (oldTask != null) {
            oldTask.onProgressSignal?.remove(progressListener)
            oldTask.onLabelChangeSignal?.remove(labelListener)
        }
        if (newTask != null) {
            newTask.onProgressSignal?.add(progressListener)
            newTask.onLabelChangeSignal?.add(labelListener)
        }
        // Refreshes the bar for the new task; a null new task hides it.
        updateProgress()
        this.invalidate()
    }

    override fun doDispose() {
        // The moment was built on the location, so it is released first, the reverse of creation
        // order.
        moment.dispose()
        location.dispose()
        super.doDispose()
    }

    override fun doLayout() {
        val stage = this.requireStage()
        val scale = stage.sceneTracker.scale
        val pad = 8 * scale
        var text = titleText
        text.x = floor(this.width / 2 - text.width / 2)

        // The title sits above the centre but never closer than pad to the top. With height 800,
        // scale 1 and a 20-high title, y = max(8, 400 - 20 - 8 - 64) = 308.
        var y = Math.max(pad, this.height / 2 - text.height - pad - 64 * scale)
        text.y = floor(y)
        y += text.height

        // Weather shows unless the feature flag is on while the stage is not ascending.
        val isShowWeather = !(Platform.FeatureFlags.isEnabled() && !stage.isAscending)
        weatherGroup.isVisible = isShowWeather
        if (weatherGroup.isVisible) {
            text = temperatureText
            // An empty temperature text takes no vertical space.
            if (text.text != "") {
                text.x = floor(this.width / 2 - text.width / 2)
                y += pad
                text.y = floor(y)
                y += text.height
            }
            val icon = this.weatherIcon
            if (icon != null && icon.isVisible) {
                // The icon is drawn at 1.4 times its size, centred on its scaled width.
                val coef = 1.4f
                icon.x = floor(this.width / 2 - icon.width * coef / 2)
                icon.y = floor(y + pad)
                icon.scaleX = (coef)
                icon.scaleY = (coef)
                icon.alpha = (0.8f)
                y += icon.height * 1
            }
        }

        val progressBar = this.progressBar
        // The bar spans the middle half of the width, is pad high and sits 15 * scale above the
        // bottom.
        progressBar.x = this.width / 4
        progressBar.y = this.height - 15 * scale
        progressBar.setSize(this.width / 2f, pad)
        // Labels stack upward from the bar. With height 800, scale 1 and 20-high texts, the bar is
        // at 785, the loading label at 757 and the application name at 729.
        y = progressBar.y - loadingText.height - pad
        loadingText.x = floor(this.width / 2 - loadingText.width / 2)
        loadingText.y = floor(y)
        y -= appNameText.height + pad
        appNameText.x = floor(this.width / 2 - appNameText.width / 2)
        appNameText.y = floor(y)
    }

    fun reset() {
        location.reset()
    }

    /**
     * Selection completes through the callback, which refreshes title and weather for the new
     * location.
     */
    fun selectLocation(id: String) {
        this.location.select(id, object : Callback2 {
            override fun run() {
                updateTitle()
                reflectWeather()
            }
        })
    }
}
