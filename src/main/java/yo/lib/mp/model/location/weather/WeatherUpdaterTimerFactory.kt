package yo.lib.mp.model.location.weather

import app.time.DelayTimer

/**
 * Creates a new DelayTimer with the value 1000L on each call.
 */
internal object WeatherUpdaterTimerFactory : () -> DelayTimer {
    override fun invoke(): DelayTimer {
        return DelayTimer(1000L)
    }
}
