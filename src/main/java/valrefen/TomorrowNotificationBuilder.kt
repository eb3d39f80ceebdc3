/*
 * Builds the next-day temperature notification from the weather, unitSuffix and timezoneOffset
 * fields, which are set before calling build(). build() swaps in a fresh NotificationData, then
 * runs the four private update steps, and each step writes its own fields into that shared
 * instance. Each step returns early when weather is null, so the result keeps its defaults.
 */
package valrefen

import android.graphics.Color
import app.core2.Config
import app.time.DateTimeUtil
import i18n.Strings
import yo.app.R
import yo.lib.mp.model.weather.WeatherUtil

class TomorrowNotificationBuilder {
    var weather: DayForecast? = null
    var unitSuffix: String = "?"
    var timezoneOffset: Float = 0f
    private var notification = NotificationData()

    private fun updateIcons() {
        val weather = weather ?: return
        val tomorrowTemp = weather.tomorrowTemp
        val todayTemp = weather.todayTemp
        val tomorrowIcon: Int
        tomorrowIcon = if (tomorrowTemp < todayTemp) {
            R.drawable.ic_tem_fall_notification
        } else {
            R.drawable.ic_tem_rise_notification
        }

        // Only a drop to below zero counts as a fall, e.g. today 2 and tomorrow -1.
        var isFall = tomorrowTemp < todayTemp && tomorrowTemp < 0

        // A rise needs tomorrow to be warmer and at least 25, e.g. 24 to 26.
        var isRise = tomorrowTemp > todayTemp && tomorrowTemp >= 25

        // In debug mode any warming above zero gets the warm color
        if(Config.debugMode && tomorrowTemp > todayTemp && tomorrowTemp > 0) {
            isRise = true
        }


        // The two flags need opposite comparisons, so at most one is set; equal temperatures get
        // the rise icon but the third color.
        val bottomTextColor = if (isFall) {
            Color.parseColor("#54a0c7")
        } else if (isRise) {
            Color.parseColor("#e88f5f")
        } else {
            Color.parseColor("#8b9faf")
        }
        notification.topIcon = tomorrowIcon
        notification.color = bottomTextColor
    }

    private fun updateTemperatureText() {
        val weather = weather ?: return

        val temperatureText = Strings.format("About {0}", temperature(weather.tomorrowTemp))
        notification.bottomText = "$temperatureText $unitSuffix"
    }

    private fun updateTimeText() {
        val weather = weather ?: return
        val time =
            DateTimeUtil.toLocal(weather.time, timezoneOffset)
        // A null format result leaves timeText empty.
        val timeText = DateTimeUtil.formatDateTime(time) ?: return
        notification.timeText = timeText
    }

    fun build(): NotificationData {
        // A new instance per call keeps an earlier result from being changed by a later build.
        notification = NotificationData()
        updateTomorrowText()
        updateIcons()
        updateTemperatureText()
        updateTimeText()
        return notification
    }

    private fun updateTomorrowText() {
        val weather = weather ?: return
        var tomorrowText = Strings.get("Warming expected tomorrow")
        var tomorrowIconRid = R.drawable.ic_tem_rise
        // Equal temperatures keep the warming text and icon.
        if (weather.tomorrowTemp < weather.todayTemp) {
            tomorrowText = Strings.get("Cooling expected tomorrow")
            tomorrowIconRid = R.drawable.ic_tem_fall
        }
        notification.topText = tomorrowText
        notification.tomorrowIcon = tomorrowIconRid
    }

    companion object {

        private fun temperature(value: Number?): String {
            return WeatherUtil.formatTemperature(value!!.toFloat(), true, true)
        }
    }

}
