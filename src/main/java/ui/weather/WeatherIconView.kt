package ui.weather

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sizable
import rs.lib.mp.pixi.SubTexture
import rs.lib.mp.pixi.TextureSprite
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.icon.WeatherIcon

/**
 * Shows the icon of a weather, one frame of the weather icon set. It keeps the time it stands for
 * (GMT) and, for precipitation, its chance (NaN when unknown) and intensity.
 */
class WeatherIconView(private val frames: Array<SubTexture>) : DisplayObjectContainer(), Sizable {
    private val picker = WeatherIconPicker()
    private val sprite = TextureSprite(null)

    var iconType = -1
        private set

    val iconId: Int
        get() = iconType

    var time = 0L

    var chance = Float.NaN

    var intensity: String? = null

    override var width: Float
        get() = sprite.width
        set(value) { sprite.width = value }

    override var height: Float
        get() = sprite.height
        set(value) { sprite.height = value }

    init {
        // A sprite with no frame is not drawn (the renderer needs a texture for each sprite).
        sprite.isVisible = false
        addChild(sprite)
    }

    fun setWeather(weather: MomentWeather?, isNight: Boolean) {
        val index = picker.pickForDayTime(weather, isNight)
        iconType = index
        chance = weather?.sky?.precipitation?.probability ?: Float.NaN
        intensity = if (WeatherIcon.isPrecipitation(index)) WeatherIcon.findPrecipitationIntensity(index) else null
        val frame = frames.getOrNull(index)
        sprite.isVisible = frame != null
        sprite.setTexture(frame)
    }

    /** The precipitation level shown with the icon; NaN shows none. */
    fun setPrecipitationLevel(value: Float) {
        chance = value
    }
}
