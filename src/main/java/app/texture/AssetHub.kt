package app.texture

import app.core2.Callback2
import gesture.NavigationController
import input.KeyEventInfo
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.task.Task2
import yo.lib.mp.model.ui.WeatherIconPicker

/**
 * The app's stage, which also holds the user interface atlas once it has loaded. The last one
 * created is the instance that the rest of the app reaches.
 */
class AssetHub(renderer: MpPixiRenderer) : PixiStage(renderer) {

    init {
        current = this
    }

    /** The user interface atlas; throws until registerAtlas has given it. */
    val atlas: TextureAtlas
        @JvmName("atlasValue") get() = getAtlas()

    val uiAtlas: TextureAtlas
        @JvmName("uiAtlasValue") get() = getAtlas()

    fun getUiAtlas(): TextureAtlas = getAtlas()

    fun getTextureAtlas(): TextureAtlas = getAtlas()

    fun setUiAtlas(value: TextureAtlas) = setAtlas(value)

    fun registerAtlas(value: TextureAtlas) = setAtlas(value)

    val assets: AssetHub
        get() = this

    val textures: AssetHub
        get() = this

    /** Picks the weather icon frames for the stage's weather views. */
    val iconPicker: WeatherIconPicker by lazy { WeatherIconPicker() }

    /** The landscapes' shared textures: sky, landscape share sprites, aircraft, waves, rain, snow. */
    val resources: SkyTextureRepo by lazy { SkyTextureRepo(renderer) }

    fun resources(): SkyTextureRepo = resources

    /** The same shared textures, under the name the rain and the snow read them by. */
    fun atlases(): SkyTextureRepo = resources

    /**
     * Loads the landscapes' shared textures ([resources]), which the preloads start once the
     * renderer has its GL surface, before a landscape attaches and its parts read them.
     */
    val loadTask: Task2
        get() = resources.taskGroup

    /** The remote control's key navigation on TV; the side navigation listens to it. */
    val navigationController = NavigationController()

    fun handleKey(info: KeyEventInfo, time: Long): Boolean = navigationController.handleKey(info)

    /**
     * Runs callback on the GL thread after the stage has next been rendered.
     */
    fun onReady(callback: Callback2) = renderer.postRunnable(callback)

    override fun doDispose() {
        super.doDispose()
        if (current === this) current = null
    }

    companion object {
        private var current: AssetHub? = null

        val instance: AssetHub
            @JvmName("requireInstance") get() = checkNotNull(current) { "AssetHub is not created" }

        @JvmStatic
        fun getInstance(): AssetHub = instance

        fun instance(): AssetHub = instance
    }
}
