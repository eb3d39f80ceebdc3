/*
 * Holds a strip of five thumbnail cards built at construction, each sized square to the given
 * thumbnail size, with view type 4.
 */
package app.landscape.ui2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import yo.app.R.layout as LayoutIds
import yo.app.R.id as R2
import math.ExpFunctions
class ThumbnailsViewHolder(itemView: View, thumbnailSize: Int) : BaseViewHolder(itemView) {
    companion object Factory {
        fun createThumbnail(thumbnailSize: Int, parent: ViewGroup): View {
            val systemService = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
            val inflater = systemService as LayoutInflater
            val v = inflater.inflate(LayoutIds.thumbnail, parent, false)
            val card = v.findViewById<View>(R2.thumbnailCard)
            val lp = card.layoutParams
            // The size is already whole, so rounding leaves it unchanged.
            lp.width = ExpFunctions.roundToInt(thumbnailSize.toFloat())
            lp.height = ExpFunctions.roundToInt(thumbnailSize.toFloat())
            // The resized card params are also set on the root view.
            v.layoutParams = lp
            return v
        }

    }

    private val thumbnails: ViewGroup

    init {
        thumbnails = itemView.findViewById<ViewGroup>(R2.thumbnails)
        // The range 0..4 includes both ends, so five cards are added.
        for (i in 0..4) {
            thumbnails.addView(createThumbnail(thumbnailSize, itemView as ViewGroup))
        }
    }

    override val viewType: Int = 4
}
