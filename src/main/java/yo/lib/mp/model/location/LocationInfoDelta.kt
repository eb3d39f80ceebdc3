/*
 * Records which parts of one location's info changed: flags for the whole record, server data,
 * landscape and station info, plus the landscape items found to be new or needing reload.
 */
package yo.lib.mp.model.location

class LocationInfoDelta(val id: String) {
    @JvmField
    var all = false
    var server = false
    var landscape = false
    var stationInfo = false
    val landscapeItems = ArrayList<ServerLocationInfo.LandscapeItem>()

    override fun toString(): String {
        var out = "id=" + id
        if (all) {
            out += ", all"
        }
        if (server) {
            out += ", server"
        }
        if (landscape) {
            out += ", landscape"
        }
        if (stationInfo) {
            out += ", stationInfo"
        }
        // Each item goes on its own line after the flags, for example "id=x, landscape,
        // landscapeItems...".
        if (landscapeItems.size != 0) {
            out += ", landscapeItems..."
            out += "\n"
            for (item in landscapeItems) {
                out += item.shortId + "/version=" + item.version + "/" + item.name + "\n"
            }
        }
        return out
    }
}
