/*
 * Maps the season to a surface name: "snow" only for the exact id "winter", otherwise "ground".
 */
package app.syvezo

import landscape.LandscapeContext

object GroundType {
    @JvmStatic
    fun getSurfaceType(model: LandscapeContext): String {
        return if ("winter" == model.seasonInfo.seasonId) "snow" else "ground"
    }
}
