/*
 * Shows a country flag on a pole inside a landscape, picking the country from the current location
 * and reloading the flag when the location switches. Preload or `loadFlag` starts a texture
 * download. Its finish handler replaces any shown flag and, while the part is attached, builds the
 * pole and the `Flag` through `addFlag`. `flagTextureTask` is shared between those paths and the
 * render-thread disposal check. Attach and detach add and remove the location listener and the
 * display children, and landscape wind and light changes are passed on through `update`.
 */
package yo.lib.gl.effects.flag

import config.AppConfig
import app.texture.AppdataTextureTask
import landscape.LandscapeContextDelta
import log.Logger
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.effect.Flag
import rs.lib.mp.pixi.ColorSheet
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.WrapperTask
import app.texture2.BitmapTexture
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.model.location.LocationDelta
import rs.lib.mp.pixi.getDistance
import rs.lib.mp.pixi.setDistance

class FlagPart(side: String, distance: Float) : LandscapePart(side) {
    private var flag: Flag? = null
    /**
     * Holds the code of the flag being shown or fetched. It is set before the preload download and
     * again when a download finishes, and `removeFlag` clears it to null.
     */
    var flagCountryCode: String? = null
    /**
     * Holds the latest download task. `doAttach` reuses its texture, and a new load cancels it
     * first.
     */
    private var flagTextureTask: TextureTask? = null

    private var riseController: FlagRiseController? = null
    @JvmField
    var vectorTopY: Float = 0f
    @JvmField
    var vectorHeight: Float = 40f
    var vectorStockWidth: Float = 2.5f
    var stockColor: Int = 0xaaaaaa
    var pastelAlpha: Float = 0.25f

    init {
        this.distance = distance
    }

    /**
     * Acts only when the location is switched. A questionable country removes any flag and loads
     * nothing, and an unchanged code skips the reload.
     */
    private val onLocationChange: EventListener<Event> = EventListener {
        val delta = (it as DeltaEvent).delta as LocationDelta
        if (delta.switched) {
            if (isQuestionableCountry()) {
                if (flag != null) {
                    removeFlag()
                }
                return@EventListener
            }
            val currentCode = findCurrentCountryCode()
            if (flagCountryCode == currentCode) {
                return@EventListener
            }
            loadFlag(currentCode)
        }
    }

    /**
     * Scratch matrix that `update` refills on each call with the landscape's colour transform for
     * this part's distance.
     */
    private val ct = ColorMatrixUtil.create()

    /**
     * Scales the vector coordinate and truncates it. For example, `vectorY` 100 at scale 1.5 gives
     * 150.
     */
    fun getBottomY(): Int {
        val scale = vectorScale
        return (vectorY * scale).toInt()
    }

    fun getTopY(): Int {
        val scale = vectorScale
        return (vectorTopY * scale).toInt()
    }

    fun getFlag(): Flag? {
        return flag;
    }

    /**
     * If the preload already succeeded before attach, the flag is shown at once from its texture.
     */
    override fun doAttach() {
        Logger.log(("doAttach(), this=" + this).toString())
        val task = flagTextureTask
        if (task != null && task.isSuccess) {
            val texture = task.texture as Texture
            addFlag(texture)
        }

        val location = context.location
        location.onChange.add(onLocationChange)
    }

    private fun findCurrentCountryCode(): String {
        return context.location.requireInfo().findCountryCode()
    }

    private fun isQuestionableCountry(): Boolean {
        return context.location.requireInfo().isQuestionableCountry
    }

    /**
     * Cancels the earlier download so that a stale finish handler cannot replace the newer flag.
     */
    private fun loadFlag(countryCode: String) {
        flagTextureTask?.cancel()
        val task = createDownloadTask(countryCode)
        task.start()
        flagTextureTask = task
    }

    /**
     * Returns null for a questionable country, so nothing is preloaded. The download task is kept
     * in `flagTextureTask` while the wrapper is handed to the caller.
     */
    override fun doCreatePreloadTask(): Task2? {
        if (isQuestionableCountry()) {
            return null
        }
        Logger.log(("doCreatePreloadTask(), this=" + this).toString())
        var countryCode = findCurrentCountryCode()
        // When either config flag is on, the code is forced to "us" whatever the location says.
        if (AppConfig.SoundEnabled || AppConfig.TrackingEnabled) {
            countryCode = "us"
        }
        flagCountryCode = countryCode
        val task = createDownloadTask(countryCode)
        val wrapperTask = WrapperTask(500, task)
        wrapperTask.retainErrors = true
        flagTextureTask = task
        return wrapperTask
    }

    override fun doDetach() {
        Logger.log(("doDetach(), this=" + this).toString())
        val location = context.location
        // Listener removal comes before flag removal, so a location switch cannot load a flag into
        // a detached part.
        location.onChange.removeListener(onLocationChange)
        if (flag != null) {
            removeFlag()
        }
    }

    override fun doDispose() {
        Logger.log(("doDispose(), this=" + this).toString())
        flagTextureTask?.also {
            it.cancel()
            flagTextureTask = null
        }
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (flag == null) {
            return
        }
        if (delta.all || delta.wind || delta.light) {
            update()
        }
    }

    private fun createDownloadTask(countryCode: String): TextureTask {
        val path = "flag/256/" + countryCode + ".png"
        // The last argument works out to 604,800,000 ms, which is seven days.
        val myTask = AppdataTextureTask(renderer, path, 1000 * 3600 * 24 * 7L)
        myTask.setPriority(4)
        // Registers the download with the landscape once it starts.
        myTask.onStartSignal.add {
            landscape.addTask(myTask)
        }
        // Runs once. A failed download leaves the current flag and code untouched.
        myTask.onFinishSignal.addOnce { _: Event ->
            if (!myTask.isSuccess) return@addOnce
            val texture = myTask.texture as BitmapTexture
            // This render-thread block disposes the downloaded texture only once the part has
            // dropped its texture task, unless it is already disposed.
            renderer.runInRenderThread {
                @Suppress("UNNECESSARY_SAFE_CALL")
                if (texture?.isDisposed() == true || flagTextureTask != null) return@runInRenderThread
                texture?.dispose()
            }
            // Any older flag is removed before the code is updated. A detached part records the
            // code but adds nothing until the next attach.
            if (flag != null) {
                removeFlag()
            }
            flagCountryCode = countryCode
            if (!isAttached) return@addOnce
            addFlag(texture)
        }
        return myTask
    }

    /**
     * Builds the pole and the flag above the container origin. For example, `vectorY` 100,
     * `vectorTopY` 60 and scale 1 give a pole at y -40 that is 40 tall. A 256x128 texture with
     * `vectorHeight` 40 gives a flag 40 high and 80 wide, which keeps the aspect ratio.
     */
    fun addFlag(texture: Texture) {
        val container = this.container
        val scale = vectorScale
        val stock = ColorSheet()
        stock.y = (getTopY() - getBottomY()).toFloat()
        val stockWidth = vectorStockWidth * scale
        val myLength = getBottomY() - getTopY()
        stock.setSize(stockWidth.toFloat(), myLength.toFloat())
        stock.color = stockColor
        container.addChild(stock)
        val flagHeight = (vectorHeight * scale).toInt()
        var flagWidth: Int = ((texture.getWidth() * flagHeight).toFloat() / texture.getHeight()).toInt()
        val wind = context.wind
        flag = Flag(texture).apply {
            y = (getTopY() - getBottomY()).toFloat()
            setOffset(flagWidth, flagHeight)
            windStrength = wind
        }
        container.addChild(flag!!)
        update()
        val date = context.calendar.day
        // The rise animation starts only on that notable date and only when the context enables
        // rising.
        if (date.isNotableDate(5) && context.isRiseEnabled) {
            riseController = FlagRiseController(this).apply {
                start()
            }
        }
    }

    /**
     * Throws when no flag is shown, so callers check `flag` first. `removeChildren` drops the pole
     * as well.
     */
    fun removeFlag() {
        if (flag == null) {
            throw IllegalStateException("myFlag is null")
        }
        riseController?.also {
            it.dispose()
            riseController = null
        }
        container.removeChildren()
        flag = null
        flagCountryCode = null
    }

    /**
     * Syncs the wind, then builds a pastel tint toward white with strength `pastelAlpha` and
     * multiplies it by the landscape colour transform. `checkNotNull` throws if the flag or the
     * display object is missing.
     */
    private fun update() {
        val wind = context.wind
        val ob = checkNotNull(flag)
        val dob = checkNotNull(dob)
        ob.windStrength = wind
        val matrix = dob.requestColorTransform()
        ColorMatrixUtil.setTintMatrix(matrix, 0xffffff, pastelAlpha)
        context.updateColorTransform(ct, this.distance)
        ColorMatrixUtil.multiplyMatrices(matrix, ct, matrix)
        dob.applyColorTransform()
    }
}
