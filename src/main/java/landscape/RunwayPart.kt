package landscape

import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The airport runway: the service cars crossing it, and the stage where planes land.
 */
class RunwayPart : LandscapePart("runaway_mc") {
    val runwayStage = RunwayStage()

    init {
        add(runwayStage)
        // The cars drive below the planes.
        add(CarsPart("cars", "planes"))
    }
}
