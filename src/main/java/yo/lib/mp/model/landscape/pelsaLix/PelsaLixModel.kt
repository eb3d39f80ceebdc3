/*
 * Holds a fixed set of fifteen eggs and a welcome-seen flag, restores them from a JSON string at
 * construction, and saves them back through writeJson. An egg reports its change to found through
 * handleEggFound, which raises onEggFound and then onChange. setWelcomeSeen and restart also raise
 * onChange, while setEnabled raises its own onEnabledChange and its flag is never serialized.
 * Queries walk eggs in id order to count the missing ones or to pick the next one to look for.
 */
package yo.lib.mp.model.landscape.pelsaLix

import app.core2.logError
import kotlin.jvm.JvmField
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.event.EventSignal
import rs.lib.mp.json.getArray
import rs.lib.mp.json.getBooleanOr
import rs.lib.mp.json.getIntOr
import rs.lib.mp.json.parseElementSafe
import rs.lib.mp.json.putArray
import rs.lib.mp.json.putBooleanIfChanged

class PelsaLixModel(json: String?) {
    companion object {
        const val ID_VILLAGE_1 = 0
        const val ID_VILLAGE_2 = 1
        const val ID_SEASIDE = 2
        const val ID_AIRPORT = 3
        const val ID_ORIENTAL = 4
        const val ID_VALLEY = 5
        const val ID_TOWN_1 = 6
        const val ID_TOWN_2 = 7
        const val ID_TOWN_BUNNY_3 = 8
        const val ID_TOWN_BUNNY_4 = 9
        const val ID_TOWN_BUNNY_5 = 10
        const val ID_AMERICANA_1 = 11
        const val ID_AMERICANA_2 = 12
        const val ID_STATION_1 = 13
        const val ID_STATION_2 = 14
        const val COUNT = 15
    }

    private var isWelcomeSeen = false
    private var isEnabled = false
    @JvmField
    var onEggFound = EventSignal<Any?>()
    @JvmField
    var onChange = EventSignal<Any?>()
    @JvmField
    var onEnabledChange = EventSignal<Any?>()
    /**
     * This must be initialized before the init block, because each Egg constructor inserts itself
     * here.
     */
    val eggs = ArrayList<Egg>(COUNT)

    /**
     * Ids 0 to 14 are created in ascending order, so each Egg's add(id) lands at the end of the
     * list. Eggs 8 to 10 keep the default color -1 and spotsVisible false.
     */
    init {
        var egg = Egg(this, 0)
        egg.color = 0x68c8ff
        egg.spotColor = 0xffffff
        egg.spotsVisible = true
        egg.landscapeId = "com.yowindow.village"

        egg = Egg(this, 1)
        egg.color = 0x1c5a29
        egg.spotColor = 0x89c786
        egg.spotsVisible = true
        egg.landscapeId = "com.yowindow.village"

        egg = Egg(this, 2)
        egg.color = 0x20962b
        egg.spotColor = 0xcccccc
        egg.spotsVisible = true
        egg.landscapeId = "com.yowindow.seaside"

        egg = Egg(this, 3)
        egg.color = 0xff8468
        egg.spotColor = 0xffffff
        egg.spotsVisible = true
        egg.landscapeId = "com.yowindow.airport"

        egg = Egg(this, 4)
        egg.color = 0x433837
        egg.spotColor = 0x7e7173
        egg.spotsVisible = true
        egg.landscapeId = "com.yowindow.oriental"

        egg = Egg(this, 5)
        egg.color = 0x6a5945
        egg.spotColor = 0xa29383
        egg.spotsVisible = true
        egg.landscapeId = "com.yowindow.valley"

        egg = Egg(this, 6)
        egg.color = 0x23a7cd
        egg.spotColor = 0xffffff
        egg.spotsVisible = true
        egg.landscapeId = "com.yowindow.town"

        egg = Egg(this, 7)
        egg.color = 0x516887
        egg.spotColor = 0xffffff
        egg.spotsVisible = true
        egg.landscapeId = "com.yowindow.town"

        egg = Egg(this, 8)
        egg.landscapeId = "com.yowindow.town"

        egg = Egg(this, 9).also {
            it.landscapeId = "com.yowindow.town"
        }
        egg = Egg(this, 10)
        egg.landscapeId = "com.yowindow.town"

        egg = Egg(this, 11).also {
            it.color = 0xdd6e68
            it.spotsVisible = true
            it.spotColor = 0xffffff
            it.landscapeId = "com.yowindow.americana"
        }
        egg = Egg(this, 12).also {
            it.color = 0x5e7083
            it.spotsVisible = true
            it.spotColor = 0xffffff
            it.landscapeId = "com.yowindow.americana"
        }

        egg = Egg(this, 13).also {
            it.color = 0x68c8ff
            it.spotsVisible = true
            it.spotColor = 0xffffff
            it.landscapeId = "com.yowindow.station"
        }
        egg = Egg(this, 14).also {
            it.color = 0x8cc449
            it.spotsVisible = true
            it.spotColor = 0xaeee62
            it.landscapeId = "com.yowindow.station"
        }

        // A null json string leads to readJson(null). Any state read here dispatches events before
        // outside code can subscribe.
        val data = json?.parseElementSafe()
        readJson(data?.jsonObject)
    }

    fun handleEggFound(egg: Egg) {
        onEggFound.dispatch(EggEvent(egg))
        onChange.dispatch(null)
    }

    /**
     * Eggs absent from the array keep their current state. Listed eggs are matched by id, since
     * writeJson omits unfound ones.
     */
    fun readJson(own: JsonObject?) {
        setWelcomeSeen(own.getBooleanOr("welcomeSeen", false))

        val eggs = own.getArray("egg") ?: return
        for (value in eggs) {
            // Each array entry must be a JSON object, and the cast throws otherwise.
            val eggNode = value as JsonObject
            val id = eggNode.getIntOr("id", -1)
            if (id == -1) {
                logError("id not found for egg, node...\n$eggNode")
                continue
            }
            // Ids above the last constant are logged and skipped instead of indexing past the
            // list.
            if (id > ID_STATION_2) {
                logError("unexpected egg id")
                continue
            }
            val egg = this.eggs[id] //search in model list
            egg.readJson(eggNode)
            egg.setFound(eggNode.getBooleanOr("found", false))
        }
    }

    fun getEgg(index: Int): Egg = eggs[index]

    /**
     * Returns the first unfound egg whose landscapeId matches, else the last unfound egg, else
     * null. For example, with only eggs 3 and 9 unfound, a landscapeId equal to egg 3's returns
     * egg 3 at once, while a landscapeId matching neither walks on and returns egg 9.
     */
    fun findNextMissingEgg(landscapeId: String?): Egg? {
        var result: Egg? = null
        val eggCount = eggs.size
        for (i in 0 until eggCount) {
            val egg = eggs[i]
            if (egg.isFound()) continue
            if (landscapeId == egg.landscapeId) return egg
            result = egg
        }
        return result
    }


    fun findMissingEggsCount(): Int {
        var count = 0
        val eggCount = eggs.size
        for (i in 0 until eggCount) {
            val egg = eggs[i]
            if (egg.isFound()) continue
            count++
        }
        return count
    }

    /**
     * Each egg dispatches its own onChange only if it was found. setFound(false) never calls
     * handleEggFound, and the model's onChange fires once afterwards.
     */
    fun restart() {
        val eggCount = eggs.size
        for (i in 0 until eggCount) {
            val egg = eggs[i]
            egg.setFound(false)
        }
        onChange.dispatch(null)
    }

    fun setEnabled(enabled: Boolean) {
        if (isEnabled == enabled) return
        this.isEnabled = enabled
        onEnabledChange.dispatch(null)
    }

    fun setWelcomeSeen(value: Boolean) {
        if (this.isWelcomeSeen == value) return
        this.isWelcomeSeen = value
        onChange.dispatch(null)
    }

    /**
     * The egg key is always written, as an empty array when no egg is found. welcomeSeen goes
     * through putBooleanIfChanged with false as the default.
     */
    fun writeJson(parent: MutableMap<String, JsonElement>) {
        val list = ArrayList<JsonObject>()
        val eggCount = eggs.size
        for (i in 0 until eggCount) {
            val egg = eggs[i]
            val json = LinkedHashMap<String, JsonElement>()
            egg.writeJson(json)
            if (json.isEmpty()) continue
            list.add(JsonObject(json))
        }
        parent.putArray("egg", JsonArray(list))
        parent.putBooleanIfChanged("welcomeSeen", isWelcomeSeen, false)
    }

    fun isEnabled(): Boolean {
        return this.isEnabled
    }

    fun isWelcomeSeen(): Boolean {
        return this.isWelcomeSeen
    }
}
