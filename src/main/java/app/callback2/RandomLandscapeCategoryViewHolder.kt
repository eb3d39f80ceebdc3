/*
 * Binds the random-landscape entry, a single tile built from the first item of its category. Bind
 * sets localized texts and the new badge, and sizes the icon as a square matching the measured
 * height of the text block. It shows a bundled icon scaled and cropped to that size, then a
 * coroutine replaces it with the item's thumbnail, which Picasso loads off the main thread. Each
 * bind cancels the previous bind's scope, so an older load cannot finish on a reused holder.
 */
package app.callback2

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.dialog.toBitmap
import app.landscape.ui2.LandscapeItemViewHolder
import app.organizer.CategoryViewItem
import yo.app.R.dimen as DimenIds
import yo.app.R.drawable as DrawableIds
import yo.app.R as R2
import com.squareup.picasso.Picasso
import coroutine.AppCoroutines
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import i18n.Strings
import ui.ViewUtils

class RandomLandscapeCategoryViewHolder(itemView: View, private val callback: ProgressListener) :
    LandscapeItemViewHolder(itemView) {

    private val context: Context = itemView.context
    private val propertiesView: View = itemView.findViewById(R2.id.properties)

    private val titleView: TextView = itemView.findViewById(R2.id.title)
    private val summaryView: TextView = itemView.findViewById(R2.id.summary)
    private val newBadge: View = itemView.findViewById(R2.id.iv_new)
    private val iconView: ImageView = itemView.findViewById(R2.id.icon)
    /**
     * Built once by getScaledIcon and reused on every later bind of this holder.
     */
    private var cachedIcon: Drawable? = null
    private var loadScope: CoroutineScope? = null

    /**
     * Scales the bundled icon to the requested height, keeping the aspect ratio, then crops the
     * width to a centred square. For a 200x100 bitmap and size 50, the scale is 0.5 and the scaled
     * bitmap is 100x50; the crop starts at x 25 and gives 50x50. Only the first call computes the
     * icon, so later calls return that result whatever size they pass.
     */
    private fun getScaledIcon(size: Int): Drawable {
        if (cachedIcon == null) {
            val drawable =
                ContextCompat.getDrawable(itemView.context, DrawableIds.random_landscape_icon)
                    as BitmapDrawable
            val bitmap = drawable.bitmap
            val scale = size.toFloat() / bitmap.height
            val scaledWidth = (bitmap.width * scale).roundToInt()
            val scaledBitmap =
                Bitmap.createScaledBitmap(bitmap, scaledWidth, size, true)

            val croppedBitmap =
                if (scaledBitmap.width > size) {
                    Bitmap.createBitmap(
                        scaledBitmap,
                        (scaledBitmap.width - size) / 2,
                        0,
                        size,
                        size,
                    )
                } else {
                    // The scaled height already equals size, so the vertical offset is 0 and the
                    // whole scaled width, at most size, is kept.
                    Bitmap.createBitmap(
                        scaledBitmap,
                        0,
                        (scaledBitmap.height - size) / 2,
                        scaledBitmap.width,
                        size,
                    )
                }

            // createBitmap can return its source when the crop covers all of it. Recycling only a
            // distinct scaled bitmap keeps the cached bitmap usable.
            if (croppedBitmap !== scaledBitmap) {
                scaledBitmap.recycle()
            }
            cachedIcon = BitmapDrawable(contextResources, croppedBitmap)
        }

        return cachedIcon ?: error("Required value was null.")
    }

    @SuppressLint("ObsoleteSdkInt")
    override fun bindItem(position: Int, categoryViewItem: CategoryViewItem) {
        // The category must hold at least one item; an empty list throws here.
        val item = categoryViewItem.items[0]
        val anchor = itemView.findViewById<View>(R2.id.text_container)
        ViewUtils.setVisible(propertiesView, item.isSelected)
        val alphaView = itemView.findViewById<View>(R2.id.icon_frame)
        alphaView.isSelected = item.isSelected
        itemView.findViewById<View>(R2.id.selection_frame).isSelected = item.isSelected

        itemView.setOnClickListener {
            callback.onProgress(layoutPosition, item)
        }

        titleView.text = Strings.localize("Random landscape")
        summaryView.text = Strings.localize("New landscape every day")
        newBadge.visibility = if (categoryViewItem.isNew) View.VISIBLE else View.GONE

        val iconSize = itemView.resources.getDimensionPixelSize(DimenIds.icon_size)
        // Both measure specs are 0, which is UNSPECIFIED mode, so measuredHeight is the text
        // container's unconstrained height and becomes the side of the icon.
        anchor.measure(0, 0)
        val newIconSize = anchor.measuredHeight
        val params = iconView.layoutParams
        params.height = newIconSize
        params.width = newIconSize
        iconView.layoutParams = params
        alphaView.layoutParams = FrameLayout.LayoutParams(newIconSize, newIconSize)

        val cachedIcon = getScaledIcon(newIconSize)
        // Holds the corner_radius dimension in pixels, used as the radius for rounding the
        // thumbnail's left corners.
        val thumbWidth = contextResources.getDimensionPixelSize(DimenIds.corner_radius)

        // Every bind gets a new scope, and cancelling the old one stops its pending thumbnail from
        // being set after the holder is rebound.
        loadScope?.cancel()
        val scope = CoroutineScope(AppCoroutines.baseContext + Dispatchers.Main)
        loadScope = scope
        scope.launch {
            // The scaled icon appears at once on the main dispatcher while the thumbnail is
            // fetched.
            iconView.setImageDrawable(cachedIcon)

            // Picasso's blocking fetch runs on the IO dispatcher and produces a newIconSize
            // square, centre-cropped, with rounded left corners.
            val bitmap =
                withContext(Dispatchers.IO) {
                        Picasso.get().load(item.thumbnailUrl)
                            .transform(
                                RoundedCornersTransformation(
                                    thumbWidth,
                                    0,
                                    RoundedCornersTransformation.CornerType.LEFT,
                                )
                            )
                            .centerCrop()
                            .resize(newIconSize, newIconSize)
                    .toBitmap()
                }

            // A null result leaves the bundled icon in place.
            if (bitmap != null) {
                iconView.setImageBitmap(bitmap)
            }
        }
    }

    private val contextResources: Resources
        get() {
            return context.resources
        }

    override val viewType: Int get() {
        return 5
    }
}
