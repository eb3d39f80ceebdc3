package astro.riseset

/**
 * Sun and moon state that SolarTracker computes: positions in degrees, the moon's illumination
 * (its phase, 0 new to 1 full), whether it is waxing, and its parallactic angle in degrees.
 */
class SolarInfo {
    @JvmField
    val sunPosition = HorizontalCoordinates(0.0, 0.0)

    @JvmField
    val moonPosition = HorizontalCoordinates(0.0, 0.0)

    @JvmField
    var illumination = 0.0

    @JvmField
    var visible = false

    @JvmField
    var parallacticAngle = 0.0

    /** The sun's local hour angle in degrees: 0 at noon, growing in the afternoon. */
    @JvmField
    val astro = SunHour()

    class SunHour {
        @JvmField
        var hourAngle = 0.0
    }

    val sun: HorizontalCoordinates
        get() = sunPosition

    val moon: HorizontalCoordinates
        get() = moonPosition

    val moonPhase: Double
        get() = illumination

    val moonGrows: Boolean
        get() = visible

    val moonAngle: Double
        get() = parallacticAngle
}
