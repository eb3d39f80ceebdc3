/*
 * Builds implicit intents for two screens, identified only by action string, with their parameters
 * passed as extras.
 */
package app.activity2

import android.content.Context
import android.content.Intent

object Intents {
    @JvmStatic
    fun createFullVersionOfferIntent(context: Context, pageIndex: Int, saleMode:Boolean, reminder: Boolean): Intent {
        val intent = Intent("yo.lib.mp.ui.ACTION_SHOW_FULL_VERSION_OFFER")
        // The category follows the large_screen boolean resource, so the same action can resolve
        // to a different activity per screen size.
        if (context.resources.getBoolean(yo.app.R.bool.large_screen)) {
            intent.addCategory("yo.lib.mp.ui.category.LARGE_SCREEN")
        } else {
            intent.addCategory("yo.lib.mp.ui.category.NORMAL_SCREEN")
        }
        intent.putExtra("pageIndex", pageIndex)
        intent.putExtra("saleMode", saleMode)
        intent.putExtra("reminder", reminder)
        return intent
    }

    @JvmStatic
    fun createPickLandscapeIntent(resolvedLandscapeId: String): Intent {
        val intent = Intent("yo.lib.mp.ui.ACTION_PICK_LANDSCAPE")
        // The id goes under the key resolvedLocationId, and the selection-mode flag is always set.
        intent.putExtra("resolvedLocationId", resolvedLandscapeId)
        intent.putExtra("extra_landscape_selection_mode", true)
        return intent
    }
}
