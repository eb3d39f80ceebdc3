package yo.lib.gl.creature

import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.weather.MomentWeather

/**
 * What a creature is made in: the landscape view it lives in, and a weather to use where the
 * landscape gives none (tests and previews).
 */
open class CreatureContext(@JvmField var landscapeView: LandscapeView?) {
    @JvmField
    var weather: MomentWeather? = null
}
