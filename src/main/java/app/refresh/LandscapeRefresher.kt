package app.refresh

import yo.lib.mp.model.landscape.LandscapeInfo

object LandscapeRefresher {
    /**
     * Tells the landscape's listeners that all of it changed, after it was edited on disk.
     */
    fun refresh(info: LandscapeInfo) {
        info.invalidateAll()
        info.apply()
    }
}
