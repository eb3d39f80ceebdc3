/*
 * Binds one landscape tile in a category grid. Each bind first asks the ImageRequestListener to
 * cancel the item's pending load. It then loads either the thumbnail or a placeholder, resets
 * every badge to hidden and re-derives the badges from the item's lock, new and trial flags. Last,
 * it replaces the click listeners so clicks and long clicks report the tile's current position
 * back to the listener. The locked badge only gets an image once setLockIcon has supplied one.
 */
package app.callback2

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.core2.formatCount
import app.landscape.ui2.CategoryViewHolder
import app.organizer.CategoryViewItem
import app.organizer.LandscapeViewItem
import yo.app.R.dimen as DimenIds
import yo.app.R.drawable as DrawableIds
import yo.app.R as R2
import com.squareup.picasso.Picasso
import platform.Platform
import ui.ViewUtils

class LandscapeViewHolder(itemView: View, private val model: ImageRequestListener) :
    CategoryViewHolder(itemView) {

    private val titleContainer = itemView.findViewById<View>(R2.id.title_container)
    private val titleText: TextView = titleContainer.findViewById(R2.id.text)
    private val trialIcon: ImageView = titleContainer.findViewById(R2.id.iv_trial)
    private val trialStandaloneIcon: ImageView = itemView.findViewById(R2.id.iv_trial_standalone)
    private val pictureView: ImageView = itemView.findViewById(R2.id.picture)
    private val lockedIcon: ImageView = itemView.findViewById(R2.id.iv_locked)
    private val newLockedIcon: ImageView = itemView.findViewById(R2.id.iv_new_locked)
    private val newIcon: ImageView = itemView.findViewById(R2.id.iv_new)
    private val bottomRightIcon: ViewGroup = itemView.findViewById(R2.id.bottom_right_icon)
    private val footer: View = itemView.findViewById(R2.id.footer)
    private val propertiesView = itemView.findViewById<View>(R2.id.properties)

    private val footerText: TextView = footer.findViewById(R2.id.text)
    /**
     * Null until setLockIcon is called, in which case lockedIcon is given a null drawable when
     * shown.
     */
    private var lockIcon: Drawable? = null

    override fun bindItem(
        position: Int,
        categoryViewItem: CategoryViewItem,
        item: LandscapeViewItem,
    ) {

        // The pending request is cancelled before a new load starts, because this view may be a
        // recycled one still loading for an earlier bind.
        model.cancel(item)
        ViewUtils.setVisible(propertiesView, item.isSelected)
        val path = item.thumbnailUrl
        // Disabled thumbnails and an empty URL both fall back to the placeholder
        // (TextUtils.isEmpty is also true for null). The placeholder is loaded through Picasso so
        // it replaces any earlier request aimed at pictureView.
        if (!categoryViewItem.showThumbnails || TextUtils.isEmpty(path)) {
            Picasso.get().load("file:///sdcard/nofileatall.jpg")
                .placeholder(DrawableIds.landscape_placeholder).into(pictureView)
        } else {
            model.loadInto(position, item, pictureView)
        }

        // All badges start hidden on each bind so none linger from what this recycled view showed
        // before.
        ViewUtils.setVisible(trialStandaloneIcon, false)
        ViewUtils.setVisible(trialIcon, false)
        ViewUtils.setVisible(lockedIcon, false)
        ViewUtils.setVisible(newLockedIcon, false)
        ViewUtils.setVisible(newIcon, false)

        // In lock-icon mode lockedIcon shows whenever isUnlocked is false, and that same flag
        // picks between newLockedIcon and newIcon. For example, isNew true with isUnlocked false
        // shows both lockedIcon and newLockedIcon.
        if (item.useLockIcon) {
            val shouldShowNew = item.isNew
            val isLocked = item.isUnlocked

            lockedIcon.visibility = if (isLocked) View.GONE else View.VISIBLE
            if (!isLocked) {
                lockedIcon.setImageDrawable(lockIcon)
            }

            ViewUtils.setVisible(newLockedIcon, shouldShowNew && !isLocked)
            ViewUtils.setVisible(newIcon, shouldShowNew && isLocked)
        } else {
            // Otherwise at most one badge shows: new alone, locked alone, or the combined
            // newLockedIcon when both flags are set.
            val shouldShowNew = item.isNew
            val shouldShowLock = item.isLocked

            ViewUtils.setVisible(newIcon, shouldShowNew && !shouldShowLock)
            ViewUtils.setVisible(lockedIcon, !shouldShowNew && shouldShowLock)
            ViewUtils.setVisible(newLockedIcon, shouldShowNew && shouldShowLock)
        }

        // Locked items never show a title, whatever showTitle says.
        val shouldShowTitle = item.showTitle && !item.isLocked

        ViewUtils.setVisible(titleContainer, shouldShowTitle)
        if (shouldShowTitle && !item.isLocked) {
            val title = item.title
            titleText.visibility = if (!TextUtils.isEmpty(title)) View.VISIBLE else View.GONE
            titleText.text = title

            val defaultPadding =
                itemView.context.resources.getDimensionPixelSize(DimenIds.title_padding_start)
            // Trial items get zero start padding while trialIcon is shown in the title container;
            // other items use title_padding_start.
            val start: Int =
                if (item.isTrial) {
                    0
                } else {
                    defaultPadding
                }

            ViewUtils.setVisible(trialIcon, item.isTrial)
            titleText.setPadding(
                start,
                titleText.paddingTop,
                titleText.paddingRight,
                titleText.paddingBottom,
            )
        } else if (item.isTrial) {
            ViewUtils.setVisible(newIcon, false)
            ViewUtils.setVisible(newLockedIcon, false)
            ViewUtils.setVisible(lockedIcon, false)
            ViewUtils.setVisible(trialStandaloneIcon, item.isTrial)
        }

        // Listeners from the previous bind are cleared before the new ones are set.
        itemView.setOnLongClickListener(null)
        itemView.onFocusChangeListener = null
        itemView.setOnClickListener(null)
        itemView.isSelected = item.isSelected
        // With focus navigation enabled, the selected tile also requests focus.
        if (Platform.FeatureFlags.useFocusNavigation()) {
            if (item.isSelected) {
                itemView.isSelected = true
                itemView.requestFocus()
            }
        }

        itemView.isActivated = item.isActivated
        // The Boolean from isCached decides whether the long click is consumed. layoutPosition is
        // read when the click happens, so it reflects the tile's current place rather than its
        // place at bind time.
        itemView.setOnLongClickListener {
            val absolutePosition = layoutPosition
            model.isCached(absolutePosition, item)
        }
        itemView.setOnClickListener {
            val absolutePosition = layoutPosition
            model.onPreload(absolutePosition, item)
        }
        pictureView.clipToOutline = true

        ViewUtils.setVisible(bottomRightIcon, item.hasBottomRightIcon)

        // The footer shows only when a count exists; the count is widened to Long for formatCount.
        ViewUtils.setVisible(footer, item.count != null)
        val number = item.count
        if (number != null) {
            footerText.text = formatCount(number.toLong())
        }
    }

    fun setLockIcon(lockIcon: Drawable?) {
        this.lockIcon = lockIcon
    }
}
