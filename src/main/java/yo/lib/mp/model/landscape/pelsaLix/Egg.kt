/*
 * Tracks one egg's found flag, registers the egg in its model's list at index id, and notifies the
 * model and listeners when the flag flips to found.
 */
package yo.lib.mp.model.landscape.pelsaLix

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.EventSignal
import rs.lib.mp.json.getBooleanOr
import rs.lib.mp.json.putBooleanIfChanged
import rs.lib.mp.json.putInt

class Egg(
    private val model: PelsaLixModel,
    val id: Int,
) {
    lateinit var landscapeId: String
    var color: Int = -1
    var spotColor: Int = 0
    var spotsVisible: Boolean = false
    private var isFound: Boolean = false

    var onChange = EventSignal<Any?>()

    init {
        // ArrayList.add at index id needs id no greater than the current size, so eggs must be
        // created in ascending id order.
        model.eggs.add(id, this)
    }

    fun setFound(found: Boolean) {
        if (this.isFound == found) return
        this.isFound = found
        if (found) {
            model.handleEggFound(this)
        }
        this.onChange.dispatch(null)
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        // Unfound eggs write nothing, and the model then leaves them out of its array.
        if (!isFound) return
        parent.putInt("id", id)
        parent.putBooleanIfChanged("found", isFound, false)
    }

    fun isFound(): Boolean {
        return this.isFound
    }

    fun readJson(parent: JsonObject) {
        val found = parent.getBooleanOr("found", false)
        this.setFound(found)
    }
}
