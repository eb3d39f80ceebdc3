/*
 * Node of the options tree. Each node reads and writes its own fields through its hooks, and each
 * child's data sits under the child's name. Changes move upward through invalidate to the Options
 * save cycle.
 */
package yo.lib.mp.model.options

import app.core2.workerThread
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.YoModel
import kotlin.properties.Delegates
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

open class OptionsNode(val name: String) {
    private var isReading = false
    private val children = mutableListOf<OptionsNode>()

    protected open fun doReadJson(json: JsonObject?) {
    }

    protected open fun doWriteJson(parent: MutableMap<String, JsonElement>) {
    }

    /**
     * Ignored while this node is reading, so loading values does not schedule a save.
     */
    fun invalidate() {
        if (!isReading) {
            YoModel.options.invalidate()
        }
    }

    internal fun <T> invalidateOnChange(property: KProperty<*>, oldValue: T, newValue: T) {
        if (newValue != oldValue) {
            invalidate()
        }
    }

    /**
     * A property whose changes invalidate the options, so they get saved.
     */
    protected fun <T> observable(initialValue: T): ReadWriteProperty<Any?, T> =
        Delegates.observable(initialValue) { property, oldValue, newValue -> invalidateOnChange(property, oldValue, newValue) }

    /**
     * The flag is reset before the children are read, and each child uses its own flag. A child
     * with no matching object receives whatever getObject returns for the missing key.
     */
    fun readJson(json: JsonObject?) {
        isReading = true
        doReadJson(json)
        isReading = false
        for (c in children) {
            c.readJson(JsonHelper.getObject(json, c.name))
        }
    }

    fun addChild(child: OptionsNode) {
        children.add(child)
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        workerThread.assertThread()
        doWriteJson(parent)
        for (c in children) {
            val json = mutableMapOf<String, JsonElement>()
            c.writeJson(json)
            // A child that writes nothing is left out of the parent object entirely.
            if (json.isNotEmpty()) JsonHelper.putObject(parent, c.name, JsonObject(json))
        }
    }
}
