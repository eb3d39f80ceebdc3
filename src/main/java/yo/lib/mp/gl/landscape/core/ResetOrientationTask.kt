/*
 * Callable that clears one orientation transform of a landscape info, invalidates and applies that
 * info, then applies the info collection.
 */
package yo.lib.mp.gl.landscape.core

import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

internal class ResetOrientationTask(
    private val info: LandscapeInfo,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        info.getOrientationInfo(index).transform = null
        info.invalidateAll()
        info.apply()
        LandscapeInfoCollection.apply()
    }
}
