/*
 * Restores and saves the selected unit system. Reading resolves the id, uses the default id when
 * none is stored and falls back to "us" when the id is unknown, then loads and validates custom
 * definitions for "custom". It then posts to the worker thread to apply the system and subscribe a
 * listener that invalidates this node. Writing puts the current id and, for "custom", a nested
 * "customUnitSystem" object.
 */
package yo.lib.mp.model.options

import app.core2.workerThread
import app.core2.logErrorSuspend
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonHelper
import units.UnitSystems

object UnitSystemOptions : OptionsNode("unitSystem") {

    private val onUnitManagerChange = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            invalidate()
        }
    }
    override fun doReadJson(json: JsonObject?) {
        var id = JsonHelper.getStringOrNull(json, "selected") ?: UnitSystems.defaultSystemId
        var unitSystem = UnitSystems.getById(id)
        if (unitSystem == null) {
            logErrorSuspend("Unexpected unit system, id=$id")
            id = "us"
            // checkNotNull throws if "us" is also not registered.
            unitSystem = checkNotNull(UnitSystems.getById(id))
        }
        // With a null json the id is the default one, so custom definitions are only loaded from
        // real JSON.
        if (id == "custom" && json != null) {
            val customJsonObject = JsonHelper.getObject(json, "customUnitSystem")
            if (customJsonObject == null) {
                logErrorSuspend("customUnitSystem node missing")
            } else {
                unitSystem.load(customJsonObject)
                unitSystem.validate()
            }
        }
        // Copies the final id into a val, so the posted lambda sees this value even though id is a
        // var.
        val tmpId = id
        workerThread.post {
            UnitSystems.setSystem(tmpId)
            UnitSystems.changed.add(onUnitManagerChange)
        }
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        val unitSystem = UnitSystems.getCurrent()
        val id = unitSystem.id
        JsonHelper.putString(parent, "selected", id)
        if (id == "custom") {
            val map = LinkedHashMap<String, JsonElement>()
            parent["customUnitSystem"] = JsonObject(map)
            unitSystem.toJson(map)
        }
    }
}
