/*
 * Exposes the widget configuration as the "widgets" options node, and passes its JSON reading and
 * writing straight to a single WidgetConfig instance.
 */
package alarm

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import yo.lib.mp.model.options.OptionsNode

import widget.WidgetConfig

object WidgetsOptions : OptionsNode("widgets") {
    val widgets = WidgetConfig()
    val instance: WidgetsOptions get() = this

    override fun doReadJson(json: JsonObject?) {
        widgets.loadFromJson(json)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        widgets.saveToJson(parent)
    }
}
