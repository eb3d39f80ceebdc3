package overcast

import app.weather.sky.Layer
import rs.lib.mp.pixi.Texture

/** Makes the overcast layer of the sky from the overcast texture. */
object OvercastFactory {
    fun create(texture: Texture): Layer = Layer(texture)
}
