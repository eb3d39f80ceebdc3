package ui.weather

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SubTexture
import rs.lib.mp.pixi.TextureSprite
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.MomentWeather

/**
 * Shows the icon of a weather, one frame of the weather icon set.
 */
class WeatherIconView(private val frames: Array<SubTexture>) : DisplayObjectContainer() {
    private val picker = WeatherIconPicker()
    private val sprite = TextureSprite(null)

    var iconType = -1
        private set

    val width: Float
        get() = sprite.width

    val height: Float
        get() = sprite.height

    init {
        addChild(sprite)
    }

    fun setWeather(weather: MomentWeather?, isNight: Boolean) {
        val index = picker.pickForDayTime(weather, isNight)
        iconType = index
        sprite.setTexture(if (index in frames.indices) frames[index] else null)
    }
}
