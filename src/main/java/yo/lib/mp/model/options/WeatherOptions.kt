/*
 * Hands JSON reading and writing to WeatherManager. Reading also subscribes to
 * WeatherManager.onChange, so later manager changes invalidate this node.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.weather.WeatherManager

object WeatherOptions : OptionsNode("weather") {
    private val onWeatherManagerChange = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            invalidate()
        }
    }

    override fun doReadJson(json: JsonObject?) {
        WeatherManager.readJson(json)
        WeatherManager.onChange.add(onWeatherManagerChange)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        WeatherManager.writeJson(parent)
    }
}
