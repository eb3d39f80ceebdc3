/*
 * Stages a season promo on a fixed date and time. `onPrepare` overrides the clock and moment,
 * loads the station landscape with a summer debug season, feeds it debug current and forecast
 * weather shifted to that moment, and posts a location rename. Once the base class calls
 * `onStart`, `onUpdate` runs a step machine: wait 2 s, fast-forward local time until the 11th
 * after 15:00, wait 5 s, then finish. `doFinish` turns off the decor and snowman overrides.
 */
package app.promo

import yo.lib.mp.model.YoModel
import log.Logger
import core.AppHolder
import app.season.decor.SeasonDecorController
import app.welrivex.StreetLandscape
import app.time.DateTimeUtil
import rs.lib.mp.event.Event
import yo.lib.mp.gl.landscape.parts.SnowmanPart
import yo.lib.mp.model.debug.DebugWeatherUtil

class SeasonPromoScript(host: PromoController) : BasePromoScript(host) {
    private var step = 0
    private var stepStartMillis = 0L

    override fun onPrepare() {
        // Step 0 matches no branch in `onUpdate`, so updates do nothing until `onStart` sets step
        // 1.
        step = 0
        val weatherModel = this.controller.app.glModel
        val localeInfo = weatherModel.location
        val momentModel = weatherModel.momentModel
        val timeZone = momentModel.moment!!.timeZone

        var d = DateTimeUtil.makeDate(2014, 9, 9, 5, 12, 0)
        // Shifts the fixed date by the location's hour offset in milliseconds; for example, an
        // offset of 3 subtracts 10 800 000 ms.
        d -= (localeInfo.requireInfo().timeZone * 3600 * 1000).toLong()
        DateTimeUtil.setOverrideDate(d)
        var gmt = DateTimeUtil.makeDate(2014, 9, 11, (3 - timeZone).toInt(), 0, 0) - timeZone.toInt()
        momentModel.moment!!.setGmt(gmt)

        this.loadPlaceAndSeason("com.yowindow.station", "summer")

        var json = controller.loadDebugJson("currentForPromo")
        // Current weather is aligned to the same `gmt` given to the moment; the forecast is
        // aligned by time zone, and `checkNotNull` throws if that adjustment returns null.
        json = DebugWeatherUtil.adjustCurrentDomStartTime(json, gmt)
        localeInfo.weather.current.setDebugJson(json)
        json = controller.loadDebugJson("forecastForPromo")
        json = checkNotNull(DebugWeatherUtil.adjustForecastDomStartTime(json, timeZone))
        localeInfo.weather.forecast.debugJson = json

        AppHolder.instance.threadController.post {
            val mainInfo = checkNotNull(localeInfo.mainInfo)
            // Uses the city name "10" from the locale that `PromoController` stored in `settings`.
            mainInfo.setName(controller.settings.getCityName("10"))
            val locationManager = YoModel.locationManager
            locationManager.invalidate()
            locationManager.apply()
        }
    }

    override fun onStart() {
        step = 1
        stepStartMillis = System.currentTimeMillis()
        // The cast below requires the HUD's landscape to be a `StreetLandscape`; any other type
        // throws.
        val hud = controller.app.glView.hud
        (hud.landscape as StreetLandscape).trainsPart.start()
    }

    override fun onUpdate(e: Event) {
        super.onUpdate(e)

        val weatherModel = controller.app.glModel
        val momentModel = weatherModel.momentModel
        val moment = momentModel.moment!!

        when (step) {
            1 -> {
                // wait 2 seconds
                val now = System.currentTimeMillis()
                // Returning early keeps the step unchanged, so the wait is rechecked on each
                // update.
                if (now - stepStartMillis < 2000) return

                step = 3;
                stepStartMillis = now;
            }

            3 -> {
                // advance local time until the 11th, past 15:00

                // 4 hours of local time per unit of speed, scaled down by the time scale
                var elapsedMillis = (4 * 3600 * 1000) * timeSpeed.getSpeed() / 1000f
                // Worked example: with a speed of 500 and a divisor of 2, 14 400 000 × 500 / 1000
                // / 2 = 3 600 000 ms, one hour per update.
                elapsedMillis /= Logger.timeDivisor

                val currentMoment = moment.localTimestamp + elapsedMillis.toLong()
                moment.setLocalTime(currentMoment)
                // The change is dispatched before the model is invalidated and applied, so
                // dependants see the new time on this update.
                moment.dispatchChangeIfDirty()

                momentModel.invalidateAll()
                momentModel.apply()

                val day = DateTimeUtil.getDayOfMonth(currentMoment)
                val hours = DateTimeUtil.getHourOfDay(currentMoment)
                val mins = DateTimeUtil.getMinuteOfHour(currentMoment)
                // All three must hold to advance: day 11 at 15:00 keeps going because minutes are
                // 0, and day 12 at 08:30 keeps going because the hour is below 15.
                if (day < 11 || hours < 15 || mins <= 0) return

                step = 4
                stepStartMillis = System.currentTimeMillis()
            }

            4 -> {
                // wait 5 seconds
                val now = System.currentTimeMillis()
                if (now - stepStartMillis < 5000) return
                // Step 4 stays in place, rechecking on each update, until 5 s have passed and
                // `finish` is called.
                finish()
            }
        }
    }

    override fun doFinish() {
        SeasonDecorController.forceVisible = false
        SnowmanPart.applyWinterOverride(false)
    }
}
