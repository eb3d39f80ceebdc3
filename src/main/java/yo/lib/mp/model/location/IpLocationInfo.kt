/*
 * Holds the locationId for IP-based location and reads or writes it as JSON, with an optional
 * worker-thread check on each access.
 */
package yo.lib.mp.model.location

import app.core2.getWorkerThread
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

class IpLocationInfo {
    /**
     * The value is stored before the thread check runs, so a failed check still leaves the new
     * value in place.
     */
    var locationId: String? = null
        set(value) {
            field = value
            assertThread()
        }

    var isMainThreadProtectionEnabled: Boolean = false

    private fun assertThread() {
        if(!isMainThreadProtectionEnabled) return
        getWorkerThread().assertThread()
    }

    /**
     * A null map returns false and leaves locationId unchanged; a map without the key sets it to
     * whatever getStringOrNull returns.
     */
    fun readJson(map: JsonObject?): Boolean {
        assertThread()
        if(map == null) return false
        locationId = JsonHelper.getStringOrNull(map, "locationId")
        return true
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        JsonHelper.putString(map, "locationId", locationId)
    }

}
