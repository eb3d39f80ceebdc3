package yo.lib.mp.model.landscape

/**
 * Changes collected in LandscapeInfoCollection between two validations: the info deltas of each
 * landscape id, in the order they came.
 */
class LandscapeInfoCollectionDelta {
    val map = HashMap<String, MutableList<LandscapeInfoDelta>>()

    fun put(id: String, delta: LandscapeInfoDelta) {
        map.getOrPut(id) { ArrayList() }.add(delta)
    }
}
