package app.landscape

/**
 * A local day and time that the window's moment starts at instead of now; 0 means no override.
 * TvFragment hands its parsed launch intent (landscape.LandscapeIntent) in as one.
 */
open class LocalTimeOverride {
    var localDay = 0L
    var localTime = 0L
}
