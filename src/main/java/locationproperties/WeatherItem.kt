/*
 * One weather provider row; the id is either current or forecast.
 */
package locationproperties

import yo.lib.mp.model.location.StationInfo

class WeatherItem(

    val id: String,
    val title: String,
    val summary: String,
    val station: StationInfo? = null
)
