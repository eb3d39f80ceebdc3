/*
 * Drives a debug flow for producing store screenshots. A list dialog picks a preset scene or a
 * command, applyShot overrides the clock, the weather JSON and the location name for that preset,
 * and the preset's landscape is loaded before a callback runs. A capture passes through
 * takeNextShot, loadShotThen, prepareSavePath, requestSaveShot, beginCapture and takeScreenshot,
 * hopping between the GL thread, the worker thread and the main thread. While auto shooting,
 * advanceLocale repeats this chain for each entry of ScreenshotLocale.localeInfos. Shared state
 * along the way is currentId, shotCurrentLocaleIndex, the relative save path and the
 * shotInProgress guard, and a preset must be applied so that currentId names one before any shot
 * is taken.
 */
package app.locale

import app.render2.RenderController
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast
import app.activity2.PermissionCallback
import log.Logger
import core.AppHolder
import app.bitmap.GlPixelReader
import app.core2.workerThread
import i18n.Strings
import platform.Platform
import app.preload.MainWindowBase
import app.season.decor.SeasonDecorController
import app.time.DateTimeUtil.makeDate
import app.time.DateTimeUtil.now
import app.time.DateTimeUtil.setOverrideDate
import app.widget2.NamedItemAdapter.NamedItem
import app.widget2.NamedItemAdapter
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.StreamTextReader
import rs.lib.mp.pixi.Point3
import yo.app.R
import yo.lib.mp.model.Disk
import yo.lib.mp.model.debug.DebugWeatherUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

/**
 * Every scene change and capture goes through win: its GL thread controller, its moment model and
 * its landscape views.
 */
class ScreenshotManager(private val win: MainWindowBase) {
    /**
     * Relative save path, set by requestSaveShot and read later on the worker thread by
     * takeScreenshot. There a local variable of the same name shadows it, hence this.path.
     */
    private var path: String? = null
    /**
     * Created by showProgressDialog just before a capture, and hidden, not dismissed, once the
     * bitmap is saved or the capture returns no bitmap.
     */
    private var progressDialog: AlertDialog? = null
    /**
     * Checked between the steps of renderBitmap; when it is true the capture returns null and
     * takeScreenshot reports "Cancelled".
     */
    private var cancelled = false
    /**
     * Built on the first showShotMenu call and reused afterwards, so its item list reflects
     * SeasonDecorController.forceVisible as it was at that first call.
     */
    private var listDialog: AlertDialog? = null
    /**
     * These three flags are read by restoreOverrides, so each override is undone only if it was
     * turned on.
     */
    private var debugWeatherActive = false
    private var fixedTimeActive = false
    private var cameraShifted = false
    /**
     * Play state captured when the menu opens, flipped by togglePlay, and written back to the
     * landscape context when the menu is dismissed.
     */
    private var playing = false
    /**
     * Index into ScreenshotLocale.localeInfos. It chooses the default Locale, the save folder and
     * the photo landscape code, and advanceLocale moves it on after every saved shot.
     */
    private var shotCurrentLocaleIndex = 0
    /**
     * Set by takeNextShot and cleared by advanceLocale or by a denied permission; while it is set,
     * further takeNextShot calls are skipped with a toast.
     */
    private var shotInProgress = false
    /**
     * While true, advanceLocale starts the next shot itself until the last locale is done.
     */
    private var autoShooting = false
    /**
     * Does nothing on cancel, so cancelling the progress dialog only closes it.
     */
    private val cancelListener = DialogInterface.OnCancelListener { }
    /**
     * Built once on first access and read by loadShotThen and selectShot, whereas applyShot builds
     * a new map on each call.
     */
    private val shots: MutableMap<String, ShotConfig> by lazy { createShots() }
    /**
     * Key of the last applied id. It is empty until applyShot runs, and loadShotThen fails on
     * checkNotNull while it names no preset.
     */
    private var currentId: String = ""

    /**
     * Returns presets keyed by the ids the menu uses, in a linked map so insertion order is kept.
     * Keys "1" and "2" get winter scenes when SeasonDecorController.forceVisible is set and summer
     * scenes otherwise; the other keys are the same either way. Times left at 0 count as unset: an
     * endTime of 0 makes applyShot reset the moment to now instead of fixing it.
     */
    private fun createShots(): MutableMap<String, ShotConfig> {
        val result = linkedMapOf<String, ShotConfig>()

        var shot: ShotConfig
        if (SeasonDecorController.forceVisible) {
            shot = ShotConfig()
            shot.currentName = "currentWinter"
            shot.forecastName = "forecastWinter"
            shot.startTime = makeDate(2017, 1, 11, 10, 30, 0)
            shot.endTime = makeDate(2017, 1, 11, 18, 30, 0)
            shot.active = true
            shot.locationId = "com.yowindow.village"
            result.put("1", shot)

            shot = ShotConfig()
            shot.currentName = "currentWinter"
            shot.forecastName = "forecastWinter"
            shot.startTime = makeDate(2017, 1, 11, 10, 30, 0)
            shot.active = false
            shot.locationId = "com.yowindow.village"
            result.put("2", shot)
        } else {
            shot = ShotConfig()
            shot.currentName = "currentSummerDay"
            shot.forecastName = "forecastSummer"
            shot.startTime = makeDate(2015, 6, 10, 6, 20, 0)
            shot.sunTime = makeDate(2015, 1, 10, 9, 30, 0)
            shot.active = true
            shot.night = true
            shot.locationId = "com.yowindow.village"
            result.put("1", shot)

            shot = ShotConfig()
            shot.currentName = "currentSummerDay"
            shot.forecastName = "forecastSummer"
            shot.startTime = makeDate(2015, 6, 10, 6, 20, 0)
            shot.sunTime = makeDate(2015, 6, 10, 9, 30, 0)
            shot.endTime = makeDate(2015, 6, 10, 21, 0, 0)
            shot.futureTime = makeDate(2015, 6, 10, 21, 0, 0)
            shot.night = true
            shot.active = false
            shot.locationId = "com.yowindow.village"
            result.put("2", shot)
        }

        shot = ShotConfig()
        shot.currentName = "currentSummerNight"
        shot.forecastName = "forecastSummer"
        shot.startTime = makeDate(2015, 6, 2, 0, 35, 0)
        shot.active = false
        shot.locationId = "com.yowindow.airport"
        shot.city = "New York"
        result.put("3", shot)

        shot = ShotConfig()
        shot.active = true
        shot.locationId = "com.yowindow.seaside"
        shot.city = "Bali"
        shot.currentName = "currentSummerDay"
        shot.forecastName = "forecastSummer"
        shot.startTime = makeDate(2015, 5, 10, 9, 15, 0)
        shot.endTime = makeDate(2015, 5, 11, 18, 54, 0)

        result.put("4", shot)

        shot = ShotConfig()
        shot.currentName = "currentWinter"
        shot.forecastName = "forecastWinter"
        shot.active = true
        shot.startTime = makeDate(2015, 12, 25, 11, 12, 0)
        shot.locationId = "com.yowindow.oriental"
        shot.city = "Tokyo"
        result.put("5", shot)

        shot = ShotConfig()
        shot.currentName = "currentThunderstorm"
        shot.forecastName = "forecastThunderstorm"
        shot.startTime = makeDate(2014, 7, 22, 14, 5, 0)
        shot.sunTime = makeDate(2014, 2, 10, 8, 30, 0)
        shot.night = true
        shot.active = true
        shot.locationId = "com.yowindow.town"
        shot.city = "Prague"
        result.put("6", shot)


        shot = ShotConfig()
        shot.currentName = "currentWinter"
        shot.forecastName = "forecastWinter"
        shot.startTime = makeDate(2015, 1, 1, 11, 12, 0)
        shot.locationId = "com.yowindow.americana"
        shot.night = true
        shot.active = true
        shot.city = "Mansfield"
        result.put("7", shot)

        shot = ShotConfig()
        shot.currentName = "currentAutumnDay"
        shot.forecastName = "forecastAutumn"
        shot.startTime = makeDate(2015, 10, 10, 17, 15, 0)
        shot.locationId = "com.yowindow.valley"
        shot.night = false
        shot.active = true
        shot.city = "Innsbruck"
        result.put("8", shot)

        shot = ShotConfig()
        shot.currentName = "currentFair"
        shot.forecastName = "forecastThunderstorm"
        shot.startTime = makeDate(2015, 10, 10, 16, 30, 0)
        // This location id is not used as a landscape id as it stands: loadLandscapeThen matches
        // it and turns it into a URL chosen per locale.
        shot.locationId = "photo_lansdcape"
        shot.night = false
        shot.active = true
        shot.city = "New York"
        result.put("9", shot)


        shot = ShotConfig()
        shot.currentName = "currentSummerDay"
        shot.forecastName = "forecastSummer"
        shot.startTime = makeDate(2015, 5, 10, 9, 15, 0)
        shot.endTime = makeDate(2015, 5, 12, 15, 0, 0)
        shot.locationId = "com.yowindow.station"
        shot.night = false
        shot.active = false
        shot.city = "Budapest"
        result.put("10", shot)


        shot = ShotConfig()
        shot.currentName = "currentThunderstorm"
        shot.forecastName = "forecastThunderstorm"
        shot.city = "Atlantic ocean"
        shot.startTime = makeDate(2021, 7, 22, 14, 5, 0)
        shot.endTime = makeDate(2021, 7, 23, 6, 4, 0)
        shot.sunTime = makeDate(2021, 2, 10, 8, 30, 0)
        shot.active = true
        shot.locationId = "com.yowindow.ocean"
        // Keyed by a name rather than a number, so prepareSavePath prefixes it with an underscore
        // in the file name.
        result.put("ocean_sunrise", shot)


        shot = ShotConfig()
        shot.currentName = "currentAutumnDay"
        shot.forecastName = "forecastAutumn"
        shot.startTime = makeDate(2017, 10, 11, 10, 30, 0)
        shot.endTime = makeDate(2017, 10, 14, 14, 15, 0)
        shot.active = true
        shot.locationId = "com.yowindow.village"
        result.put("11", shot)

        shot = ShotConfig()
        shot.currentName = "currentWinter"
        shot.forecastName = "forecastWinter"
        shot.startTime = makeDate(2017, 1, 11, 18, 30, 0)
        shot.endTime = makeDate(2017, 1, 13, 19, 0, 0)
        shot.active = false
        shot.locationId = "com.yowindow.village"
        result.put("12", shot)

        shot = ShotConfig()
        shot.currentName = "currentWinter"
        shot.forecastName = "forecastWinter"
        shot.startTime = makeDate(2017, 1, 11, 18, 30, 0)
        shot.endTime = makeDate(2017, 1, 13, 20, 27, 0)
        shot.active = false
        shot.locationId = "com.yowindow.town"
        shot.city = "Prague"
        result.put("13", shot)


        return result
    }

    @Throws(IOException::class)
    private fun saveBitmap(b: Bitmap, path: String) {
        val f = FileOutputStream(path)
        b.compress(Bitmap.CompressFormat.PNG, 0, f)
        f.flush()
        f.close()
        Toast.makeText(win.fragment.activity, "shot taken, path: $path", Toast.LENGTH_SHORT).show()
    }

    /**
     * Runs on the GL thread, where renderBitmap draws a frame and reads its pixels. Saving moves
     * to the worker thread. After that, the progress dialog is hidden on the main thread and
     * advanceLocale goes back to the GL thread, which moves the locale on and, when auto shooting,
     * starts the next shot.
     */
    private fun takeScreenshot() {
        val b = renderBitmap()
        if (b == null) {
            // With no bitmap the chain ends here, without calling advanceLocale.
            workerThread.post {
                Toast.makeText(win.fragment.activity, "Cancelled", Toast.LENGTH_SHORT).show()
                checkNotNull(progressDialog).hide()
            }
            return
        }

        workerThread.post {
            // The full path is <Downloads>/<Disk.getStoragePath()>/<this.path>, for example ending
            // in store_shots/de/p4.png, where this.path is the field set by requestSaveShot.
            var path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()
            path += "/" + Disk.getStoragePath() + "/" + this.path

            // The directory is everything before the last slash, so for
            // ".../store_shots/de/p4.png" it is ".../store_shots/de". Creating it with mkdirs lets
            // the first shot of a new locale land in a folder that did not exist yet.
            val i = path.lastIndexOf("/")
            if (i == -1) throw RuntimeException("Unexpected path, \"/\" missing")
            val dirPath = path.substring(0, i)
            val dir = File(dirPath)

            dir.mkdirs()
            // Save errors are only logged, so the flow still hides the dialog and moves to the
            // next locale even when no file was written.
            try {
                Logger.info("exportBitmap(), path=" + path)
                saveBitmap(b, path)
            } catch (e: Exception) {
                Logger.error("file save error...\n$e")
            }

            // The bitmap is recycled whether or not saving worked, so it must not be used after
            // this line.
            b.recycle()

            AppHolder.instance.mainThread.post {
                checkNotNull(progressDialog).hide()
            }
            // advanceLocale runs only after the save attempt, so the locale index changes only
            // after this shot's file name was fixed.
            win.glThreadController.enqueue {
                advanceLocale()
            }
        }
    }

    /**
     * Sets up a preset: it undoes earlier overrides, pins the clock to the preset start time,
     * fixes the moment at endTime or resets it to now, swaps current and forecast weather for the
     * JSON assets the preset names, and applies the model. It then loads the landscape for the
     * current locale index with an empty callback. An unknown id only shows a toast, but currentId
     * has already been set to it.
     */
    fun applyShot(id: String) {
        val list = createShots()
        currentId = id
        // Overrides from the previous preset are undone first, so that, for example, the moon
        // offset of preset "3" does not carry over to the next preset.
        restoreOverrides()
        val shot: ShotConfig? = list.get(id)
        if (shot == null) {
            Toast.makeText(win.context, "Shot not found, id=$id", Toast.LENGTH_SHORT).show()
            return
        }

        val stage = win.glView.hud

        val controller = win.momentController
        val model = win.glModel.momentModel
        val location = model.location

        val timeZone = model.moment.timeZone
        // startTime and endTime are both shifted by the zone offset scaled as hours (3600000 ms
        // each). With timeZone = 2, each moves back 7,200,000
        // ms.
        setOverrideDate(shot.startTime - (3600000L * timeZone).toLong())
        // endTime gets the same zone shift. For example, preset "4" fixes the moment at its
        // endTime, while preset "5" has none and follows the current time.
        if (shot.endTime != 0L) {
            model.moment.setGmt((shot.endTime - 3600000L * timeZone).toLong())
        } else {
            model.moment.resetToNow()
        }
        // The city name is set on the main thread; presets without a city keep the location's
        // current name.
        AppHolder.instance.mainThread.post {
            shot.city?.let { location.requireInfo().setName(it) }
        }

        val now = now()
        var json: JsonObject? = null
        val path = "weather/" + shot.currentName + ".js"
        try {
            json = StreamTextReader.readJsonAsset(path)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // A missing current-weather asset stops the preset with a RuntimeException after the
        // override date and the moment were already changed.
        if (json == null) {
            throw RuntimeException("json load error, path: $path")
        }
        // The current weather JSON is shifted relative to the now() value read just above.
        var d: JsonObject? = DebugWeatherUtil.adjustCurrentDomStartTime(json, now)

        location.weather.current.setDebugJson(d)
        try {
            d = StreamTextReader.readJsonAsset("weather/" + shot.forecastName + ".js")
        } catch (e: IOException) {
            e.printStackTrace()
            d = null
        }
        if (d == null) {
            throw RuntimeException("json load error, path: $path")
        }
        // The forecast is shifted by the zone offset, not by the current time as the current
        // weather is.
        d = DebugWeatherUtil.adjustForecastDomStartTime(d, timeZone)

        location.weather.forecast.debugJson = d
        // Both the model and its moment are invalidated before they are applied, so the new time
        // and weather are picked up together.
        model.invalidateAll()
        model.moment.invalidate()
        model.apply()
        model.moment.apply()
        // Only preset "2", and not on TV, freezes the splash controller; restoreOverrides
        // unfreezes it when the next preset is applied.
        if (id == "2" && !Platform.isTv()) {
            enableDebugWeather()

        }
        // Full inspector view is always on for TV. On tablets it follows shot.active and on phones
        // shot.night: preset "3" on a tablet (active false) is not full shown, while preset "1" on
        // a phone (night true) is.
        checkNotNull(stage.inspectorFolderController.inspectorView).setFullShown(
            if (Platform.isTv()) {
                true
            } else {
                if (Platform.isTablet()) {
                    shot.active
                } else {
                    shot.night
                }
            }
        )
        // Loads the preset's landscape. Because the callback is empty, nothing runs after the load
        // beyond the prepareShot step in runForCurrentId.
        loadShotThen(shotCurrentLocaleIndex) {}
    }

    /**
     * Menu ids that name a preset load it, and the command ids resetLandscapeContext, pause and
     * shotsProcess are dispatched on the GL thread. Preset ids also reach the when block but match
     * nothing there.
     */
    private fun selectShot(id: String) {
        if (shots.get(id) != null) {
            loadShotById(id)
        }
        win.glThreadController.post {
            when (id) {
                "resetLandscapeContext" -> resetWeatherDebug()
                "pause" -> togglePlay()
                "shotsProcess" -> startAutoShots()
            }
        }
    }


    /**
     * Resets the landscape ticker, then runs runForCurrentId at once. If the landscape content
     * task is still running, it runs once on the next finish event instead, so prepareShot is not
     * reached while content is loading.
     */
    private fun runWhenLoaded(onDone: Runnable?) {
        val win = win.glView
        val landscape = win.hud.landscape
        win.hud.landscapeContext.ticker.reset()
        if (landscape.contentTask?.isRunning == true) {
            landscape.onFinishLoad.addOnce(object : EventListener<Event> {
                override fun onEvent(e: Event?) {
                    runForCurrentId(onDone)
                }
            })
        } else {
            runForCurrentId(onDone)
        }
    }

    /**
     * With three locales and auto shooting on, indexes 0, 1 and 2 are shot. After the third save
     * the index reaches 3, which equals the size, so it goes back to 0 and auto shooting stops.
     * Outside auto shooting the index still moves on by one, so the next shot uses the next
     * locale.
     */
    private fun advanceLocale() {
        shotInProgress = false
        shotCurrentLocaleIndex += 1
        if (shotCurrentLocaleIndex == ScreenshotLocale.localeInfos.size) {
            shotCurrentLocaleIndex = 0
            autoShooting = false
        } else if (autoShooting) {
            takeNextShot()
        }
    }

    /**
     * Flips the stored play state and pushes it to the landscape context; the menu's dismiss
     * listener later writes the same value again.
     */
    private fun togglePlay() {
        playing = !playing
        win.glView.hud.landscapeContext.setPlay(playing)
    }

    /**
     * Lets the landscape prepare itself for the current preset id. Only for preset "3" does it
     * then shift the moon, before running the callback, so a capture waiting on that callback sees
     * the shifted sky.
     */
    private fun runForCurrentId(runnable: Runnable?) {
        val win = win.glView
        val landscape = win.hud.landscape
        landscape.prepareShot("" + currentId) {
            if (currentId == "3") {
                enableCameraOffset()
            }
            runnable?.run()
        }
    }

    // Builds store_shots/<locale>/<device><id><season>.png and asks to save the shot there
    private fun prepareSavePath() {
        val localeInfo = ScreenshotLocale.localeInfos.get(shotCurrentLocaleIndex)
        var path = "store_shots"
        path += "/" + localeInfo.localeCode
        val flags = Platform
        val tablet = flags.isTablet()
        val tv = flags.isTv()
        var deviceType = if (tablet) "t" else "p"
        // TV overrides tablet: a device that reports both gets "tv".
        if (tv) deviceType = "tv"
        val newYear = if (SeasonDecorController.forceVisible) "_ny" else ""
        // Numeric ids go in unchanged, and other ids get a leading underscore. Locale code de on a
        // phone with id "4" gives store_shots/de/p4.png; on a tablet with id "ocean_sunrise" and
        // the New Year decor forced it gives store_shots/de/t_ocean_sunrise_ny.png.
        val shotId = currentId.let {
            if (it.toIntOrNull() == null) {
                "_" + it
            } else {
                it
            }
        }
        path += "/" + deviceType + shotId + newYear + ".png"
        // The finished path is handed to requestSaveShot on the worker thread.
        workerThread.enqueue({
            requestSaveShot(path)
        })
    }

    @SuppressLint("NewApi")
    fun showShotMenu() {
        win.glThreadController.enqueue {
            val controller = win.glView.hud.landscapeContext
            playing = controller.isPlay()
            if (controller.isPlay()) {
                controller.setPlay(false)
            }
        }
        if (listDialog == null) {
            val context = win.fragment.requireActivity()
            val builder = AlertDialog.Builder(win.fragment.activity)
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            val view = inflater.inflate(R.layout.simple_list_layout, null)

            val list = mutableListOf<NamedItem>()
            if (SeasonDecorController.forceVisible) {
                list.add(NamedItem("New Year, night", "1"))
                list.add(NamedItem("New Year, day", "2"))
            } else {
                list.add(NamedItem("Village, Current, Summer, day", "1"))
                list.add(NamedItem("Village, Summer, night", "2"))
            }
            list.add(NamedItem("Ocean, sunrise", "ocean_sunrise"))
            list.add(NamedItem("Village, Autumn, rain", "11"))
            list.add(NamedItem("Village, New Year, night", "12"))
            list.add(NamedItem("Town, New Year night", "13"))
            list.add(NamedItem("Airport, Summer, night", "3"))
            list.add(NamedItem("Seaside, nice weather", "4"))
            list.add(NamedItem("Oriental, Winter", "5"))
            list.add(NamedItem("Town, Rain", "6"))
            list.add(NamedItem("Americana, Winter", "7"))
            list.add(NamedItem("Valley, Autumn", "8"))
            list.add(NamedItem("Photo, fair", "9"))
            list.add(NamedItem("Station", "10"))
            list.add(NamedItem("Reset landscape context", "resetLandscapeContext"))
            list.add(NamedItem("Play/Pause", "pause"))
            list.add(NamedItem("Start shots process", "shotsProcess"))
            val listView = view.findViewById<View>(R.id.list) as ListView
            listView.adapter = NamedItemAdapter(
                win.fragment.requireActivity(),
                R.layout.simple_list_item,
                R.id.simple_list_item,
                list.toTypedArray()
            )
            // The click handler does not dismiss the dialog, so several presets or commands can be
            // chosen in a row.
            listView.onItemClickListener =
                AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, titlePosition: Int, id: Long ->
                    val item = listView.adapter
                        .getItem(titlePosition) as NamedItem
                    selectShot(item.itemId)
                }
            builder.setView(view)
            builder.setOnDismissListener {
                win.glThreadController.enqueue {
                    win.glView.hud.landscapeContext.setPlay(playing)
                }
            }
            listDialog = checkNotNull(builder.create())
        }
        listDialog!!.show()
    }

    /**
     * Pins the cached moon position at 58% of the sky width and 200 scaled units above the bottom,
     * then validates the sky. For example, a 1000-wide, 800-high sky with vectorScale 1.5 puts the
     * moon at (580, 500). cameraShifted lets restoreOverrides clear this for the next preset.
     */
    fun enableCameraOffset() {
        cameraShifted = true
        val landscape = win.glView.hud.landscape
        val sky = landscape.getView().getSkyPart()

        sky.cachedMoonPosition = Point3(sky.getWidth() * 0.58f, sky.getHeight() - 200 * landscape.getView().vectorScale)
        sky.getChangeState()
        sky.validate()
    }

    /**
     * Undoes what a preset set: the overrides, the override date (set to 0), the fixed moment,
     * both debug weather JSONs and the city name, then reapplies the model. currentId is left as
     * it was.
     */
    private fun resetWeatherDebug() {
        restoreOverrides()
        setOverrideDate(0)
        val model = win.glModel.momentModel
        val location = model.location
        model.moment.resetToNow()
        model.moment.invalidate()
        location.weather.current.setDebugJson(null)
        location.weather.forecast.debugJson = null
        location.requireInfo().resetName()
        model.invalidateAll()
        model.apply()
    }

    /**
     * Selects a fixed location id on the calling thread, then applies the preset on the GL thread.
     */
    fun loadShotById(id: String) {
        val momentController = win.momentController

        win.glModel.momentModel.location.select("2640729")

        win.glThreadController.post {
            applyShot(id)
        }

    }

    /**
     * Starts from the first locale and shoots the preset named by currentId once per locale. A
     * preset must have been applied before, since shotsProcess itself is not a preset id.
     */
    fun startAutoShots() {
        autoShooting = true
        shotCurrentLocaleIndex = 0
        takeNextShot()
    }

    /**
     * Capture only starts once the first permission result is granted. On denial a toast is shown
     * and shotInProgress is cleared, so a later takeNextShot can try again.
     */
    fun requestSaveShot(path: String) {
        // The path is stored before the permission request, because the capture that follows reads
        // it from this field.
        this.path = path
        win.requestPermission(object : PermissionCallback {
            override fun onResults(grantResults: IntArray) {
                if (grantResults.isNotEmpty() && grantResults.get(0) == PackageManager.PERMISSION_GRANTED) {
                    beginCapture()
                    return
                }
                Toast.makeText(
                    win.fragment.activity, "You need to grant permission before taking screenshots",
                    Toast.LENGTH_SHORT
                ).show()
                shotInProgress = false
            }
        })
    }

    /**
     * The progress dialog is shown before the GL thread renders, so that takeScreenshot finds it
     * when it hides it afterwards.
     */
    private fun beginCapture() {
        showProgressDialog()
        win.glThreadController.post {
            takeScreenshot()
        }
    }

    /**
     * Guards against overlapping captures. The flag is cleared in advanceLocale, or in
     * requestSaveShot when permission is denied.
     */
    fun takeNextShot() {
        if (shotInProgress) {
            AppHolder.instance.mainThread.post {
                Toast.makeText(win.fragment.activity, "take skipped because screenshot is being taken", Toast.LENGTH_SHORT).show()
            }
            return
        }
        shotInProgress = true
        // Once the landscape for the current locale is ready, prepareSavePath builds the file name
        // from the same locale index.
        loadShotThen(shotCurrentLocaleIndex, {
            prepareSavePath()
        })
    }

    /**
     * Drops the pinned moon position so the sky places the moon itself again.
     */
    fun clearCameraShift() {
        cameraShifted = false
        val landscape = win.glView.hud.landscape
        val sky = landscape.getView().getSkyPart()
        sky.cachedMoonPosition = null
    }

    /**
     * Clears its flag and resets the pinned moon position, the same sky reset as clearCameraShift.
     */
    fun clearFixedTime() {
        fixedTimeActive = false
        val landscape = win.glView.hud.landscape
        val sky = landscape.getView().getSkyPart()
        sky.cachedMoonPosition = null
    }

    /**
     * Loads a landscape only when the requested id differs from the one shown. A null id or a null
     * load task falls through to runWhenLoaded on the current landscape. After the task finishes,
     * it also waits once for the window's landscape loader if that is still busy.
     */
    private fun loadLandscapeThen(landscapeId: String?, onDone: Runnable?) {
        val win = win.glView
        val stage = win.hud
        val landscape = stage.landscape
        val landscapeViewId = landscape.info.id
        if (landscapeId != landscapeViewId) {
            if (landscapeId != null) {
                var requestedId = landscapeId
                // The photo entry is resolved per locale through localeInfo.codes, keyed by
                // currentId, with "640" used when the locale has no entry, and the code is
                // appended to the landscape URL.
                if ("photo_lansdcape" == landscapeId) {
                    val localeInfo = ScreenshotLocale.localeInfos[shotCurrentLocaleIndex]
                    var code = localeInfo.codes[currentId]
                    if (code == null) {
                        code = "640"
                    }
                    requestedId = "http://landscape.example/l/" + code
                }
                val task = this.win.loadLandscape(requestedId, true)
                if (task != null) {
                    task.onFinishSignal.add(object : EventListener<Event> {
                        override fun onEvent(e: Event?) {
                            val loader = win.landscapeLoader
                            if (loader.isLoading()) {
                                loader.onFinish.addOnce(object : EventListener<Event> {
                                    override fun onEvent(e: Event?) {
                                        runWhenLoaded(onDone)
                                    }
                                })
                            } else {
                                runWhenLoaded(onDone)
                            }
                        }
                    })
                    return
                }
            }
        }
        runWhenLoaded(onDone)
    }

    /**
     * Reads the preset named by currentId from the cached map and fails with IllegalStateException
     * if none matches. The default Locale and the city name are posted to the worker thread, while
     * the landscape load starts on the calling thread without waiting for them.
     */
    private fun loadShotThen(localeIndex: Int, onLoad: () -> Unit) {
        val location = win.glModel.momentModel.location
        val shot = checkNotNull(shots.get(currentId))
        workerThread.post {
            val localeInfo = ScreenshotLocale.localeInfos[localeIndex]
            // Locale.setDefault changes the default locale for the whole process, so any later
            // locale-sensitive formatting follows the locale being shot.
            Locale.setDefault(Locale(localeInfo.localeCode))
            shot.city?.let { location.requireInfo().setName(it) }
        }
        loadLandscapeThen(shot.locationId, Runnable(onLoad))
    }

    /**
     * Each clear step runs only when its flag shows the override is on, and each clear method
     * resets its own flag.
     */
    private fun restoreOverrides() {
        if (debugWeatherActive) {
            clearWeatherOverride()
        }
        if (fixedTimeActive) {
            clearFixedTime()
        }
        if (cameraShifted) {
            clearCameraShift()
        }
    }

    /**
     * Unfreezes and resets the splash controller that enableDebugWeather froze.
     */
    private fun clearWeatherOverride() {
        debugWeatherActive = false
        val controller = win.getSplashController()
        controller.frozen = false
        controller.reset()
    }

    /**
     * Freezes the splash controller and refreshes it; the flag lets restoreOverrides undo this
     * later.
     */
    private fun enableDebugWeather() {
        debugWeatherActive = true
        val controller = win.getSplashController()
        controller.frozen = true
        controller.refresh()
    }

    /**
     * Draws one frame directly through the renderer view, then reads the whole stage back from
     * (0,0) at its width and height. It returns null if cancelled is set before or after either
     * step.
     */
    private fun renderBitmap(): Bitmap? {
        val window = win.glView
        if (cancelled) return null
        (window as RenderController).rendererView.onDrawFrame(null)
        if (cancelled) return null
        val stage = window.pixiStage
        val width = stage.width
        val height = stage.height
        val b = GlPixelReader.readPixels(0, 0, width, height)
        if (cancelled) return null
        b.setHasAlpha(false)
        return b
    }

    /**
     * A new dialog is built for every capture and replaces the field; the user can cancel it, and
     * cancelListener does nothing more.
     */
    private fun showProgressDialog() {
        val builder = AlertDialog.Builder(win.fragment.activity)
        builder.setMessage(Strings.translate("Please wait...")).setCancelable(true).setTitle("Taking screenshot")
        builder.setOnCancelListener(cancelListener)
        val dialog = builder.create()
        dialog.show()
        progressDialog = dialog
    }

    /**
     * Mutable preset record filled field by field in createShots. currentName and forecastName
     * name assets under weather/ with a .js suffix, and times are millisecond timestamps from
     * makeDate, with 0 meaning unset. locationId picks the landscape, and city, when set, replaces
     * the location's name.
     */
    private class ShotConfig {
        var currentName: String? = null
        var forecastName: String? = null
        var startTime: Long = 0
        var sunTime: Long = 0
        var endTime: Long = 0
        var futureTime: Long = 0
        var night = false
        var active = false
        var locationId: String? = null
        var city: String? = null
    }

    companion object
}
