/*
 * Maps a landscape action's code to its icon drawable; any code not listed gets the empty
 * drawable.
 */
package coverimage

import yo.app.R

/**
 * The icon of each landscape action, by the action's code.
 */
class CoverIconMapper {
    /**
     * Only single listed codes match, so a combined value such as 1 + 16 = 17 gets the empty icon.
     */
    fun iconFor(code: Int): Int {
        return when (code) {
            1 -> R.drawable.ic_action_properties
            2 -> R.drawable.ic_action_surprise
            16 -> R.drawable.ic_action_share
            256 -> R.drawable.ic_action_comments
            4096 -> R.drawable.ic_action_delete
            65536 -> R.drawable.ic_action_crop
            1048576 -> R.drawable.ic_action_horizon
            16777216 -> R.drawable.ic_action_sky_edge
            268435456 -> R.drawable.ic_action_erase_sky
            else -> R.drawable.ic_empty
        }
    }

    /**
     * One shared mapper; it holds no state.
     */
    companion object {
        @JvmField
        val instance = CoverIconMapper()
    }
}
