/*
 * A view holder whose binding leaves the view as inflated. The banner controller argument is not
 * stored, and release has nothing to free.
 */
package app.callback2

import android.view.View
import ads.NativeBannerController
import app.landscape.ui2.LandscapeItemViewHolder
import app.organizer.CategoryViewItem

class EmptyCategoryViewHolder(
    itemView: View,
    bannerController: NativeBannerController,
) : LandscapeItemViewHolder(itemView) {

    override fun bindItem(position: Int, categoryViewItem: CategoryViewItem) {
        // Do nothing
    }

    override val viewType: Int get() {
        return 6
    }

    fun release() {
    }
}
