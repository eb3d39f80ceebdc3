package landscape

import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The airport runway: the service cars crossing it, and the stage where planes land.
 */
class RunawayPart : LandscapePart("runaway_mc") {
    val runawayStage = RunawayStage()

    init {
        add(runawayStage)
        // The cars drive below the planes.
        add(CarsPart("cars", "planes"))
    }
}
