/*
 * Options node that stores license state by delegating its JSON reading and writing to
 * YoModel.licenseManager, and re-saves the options whenever the manager signals a change.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel

object LicenseOptions: OptionsNode("license") {
    private val onLicenseManagerChange = object: EventListener<Any> {
        override fun onEvent(event: Any) {
            LicenseOptions.invalidate()
        }
    }

    override fun doReadJson(json: JsonObject?) {
        val yoModel = YoModel
        yoModel.licenseManager.readJson(json)
        // Subscribed only after the manager has read its state, so loading does not report a
        // change.
        yoModel.licenseManager.onChange.addListener(onLicenseManagerChange)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        YoModel.licenseManager.writeJson(parent)
    }

}
