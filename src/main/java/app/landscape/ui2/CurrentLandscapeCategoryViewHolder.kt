/*
 * Binds the current-landscape card: a square icon sized to the card's measured height, a cropped
 * placeholder, then the loaded thumbnail. When the state's actions are started and not empty, up
 * to three checked actions become icon buttons, and a menu button opens a single-choice dialog for
 * the actions after them. Both routes send the chosen action code to listener.onLandscapeSelected.
 * The state saved by bind lets the thumbnail-ready handler ignore results for an item this
 * recycled holder no longer shows.
 */
package app.landscape.ui2

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.image.ImageViewThumbnailLoader
import app.image.LandscapeThumbnailLoader
import app.organizer.CurrentLandscapeSectionState
import app.organizer.MenuAction
import yo.app.R.color as ColorIds
import yo.app.R.dimen as DimenIds
import yo.app.R.drawable as DrawableIds
import yo.app.R.layout as LayoutIds
import yo.app.R.id as R2
import app.util4.DisplayUtils
import app.util4.DrawableUtils
import coverimage.CoverIconMapper
import coverimage.CoverLayout
import log.Logger
import ui.ViewUtils
import rs.lib.mp.pixi.Point2
import math.ExpFunctions
class CurrentLandscapeCategoryViewHolder(itemView: View, private val listener: CurrentLandscapeListener?) : BaseViewHolder(itemView) {
    private val thumbnailLoader = ImageViewThumbnailLoader(itemView.context)
    init {
        val context = itemView.context
        val columnCount = CoverLayout.getColumnCount(context)
        thumbnailLoader.setThumbnailSize(Point2(columnCount.toFloat(), columnCount.toFloat()))
        thumbnailLoader.setTransformEnabled(false)
        thumbnailLoader.placeholderResId = DrawableIds.loading_placeholder
        // Loads finish asynchronously, so a result is drawn only if its item equals the one bound
        // now. Loads start only in bind, which sets state first, so the lateinit field is set by
        // the time this runs.
        thumbnailLoader.readyEvent.add({ e: LandscapeThumbnailLoader.ThumbnailReadyEvent? ->
            if (e == null) return@add
            val viewItem = e.viewItem
            if (viewItem == state.item) {
                thumbnailLoader.loadInto(0, e.viewItem, iconView)
            }
        })
    }

    private lateinit var state: CurrentLandscapeSectionState

    private val resources: Resources
        get() {
            return itemView.resources
        }

    /**
     * These getters call findViewById on every access instead of caching the views.
     */
    private val buttonsContainer: ViewGroup
        get() = itemView.findViewById(R2.buttons)

    private val cardView: View
        get() = itemView.findViewById(R2.card)

    private val iconView: ImageView
        get() = itemView.findViewById(R2.icon)

    private val menuButton: View
        get() = itemView.findViewById(R2.menu)

    override val viewType: Int = 8

    /**
     * Built once per holder at the size of the first call; later calls with another size return
     * the same drawable.
     */
    private lateinit var placeholderDrawable: Drawable
    private fun getPlaceholder(size: Int): Drawable {
        if (!::placeholderDrawable.isInitialized) {
            val d = ContextCompat.getDrawable(itemView.context, DrawableIds.placeholder_image) as BitmapDrawable
            val source = d.bitmap
            // Scales the shorter side to the requested size while keeping the aspect ratio. For
            // example, a 200x100 source with size 50 becomes 100x50.
            val scaleFactor = size.toFloat() / minOf(source.width, source.height)
            val scaledW = ExpFunctions.roundToInt(source.width * scaleFactor).toFloat()
            val scaledH = ExpFunctions.roundToInt(source.height * scaleFactor)
            val scaled = Bitmap.createScaledBitmap(source, scaledW.toInt(), scaledH, true)

            // Takes a centred square. Continuing the 200x100 example at size 50: scaled is 100x50,
            // wider than 50, so cropX = 25 and the square spans x 25 to 75. A tall or square
            // result crops vertically instead, with cropY 0 when already square.
            val cropped: Bitmap = if (scaled.width > size) {
                val cropX = ((scaled.width - size) / 2)
                Bitmap.createBitmap(scaled, cropX, 0, size, size)
            } else {
                val cropY = (scaled.height - size) / 2
                Bitmap.createBitmap(scaled, 0, cropY, size, size)
            }
            // createBitmap may return the same object when the crop covers the whole bitmap, and
            // recycling it then would destroy the placeholder's own pixels.
            if (scaled !== cropped) {
                scaled.recycle()
            }
            placeholderDrawable = BitmapDrawable(resources, cropped)
        }
        return placeholderDrawable
    }

    /**
     * Each action becomes an image button whose view id and click both carry the action code. The
     * first button keeps its inflated layout; the second and third get 48dp square params with a
     * left margin; once three are present, later actions are skipped. Five actions therefore give
     * three buttons.
     */
    private fun addThumbnails(actions: List<MenuAction>) {
        for (action in actions) {
            val v = ViewUtils.inflater(itemView).inflate(LayoutIds.action_button, itemView as ViewGroup?, false) as ImageView
            v.id = action.code
            v.isClickable = true
            v.setOnClickListener({ listener?.onLandscapeSelected(action.code) })
            if (buttonsContainer.childCount in 1..2) {
                val lp = ViewGroup.MarginLayoutParams((itemView as ViewGroup).layoutParams)
                lp.leftMargin = (itemView as ViewGroup).resources.getDimensionPixelSize(DimenIds.buttonMargin)
                lp.width = DisplayUtils.dpToPx((itemView as ViewGroup).context, 48)
                lp.height = DisplayUtils.dpToPx((itemView as ViewGroup).context, 48)
                v.layoutParams = lp
            } else if (buttonsContainer.childCount >= 3) {
                continue
            }
            v.setImageDrawable(
                ContextCompat.getDrawable((itemView as ViewGroup).context, CoverIconMapper.instance.iconFor(action.code))
            )
            buttonsContainer.addView(v)
        }
    }


    private fun showMenuButton(actions: List<MenuAction>) {
        ViewUtils.setVisible(menuButton, !actions.isEmpty())
        menuButton.setOnClickListener { v: View? -> showChoiceDialog(actions) }
    }

    /**
     * No row starts selected (-1); a pick dismisses the dialog, then reports the code of the
     * action at the picked index.
     */
    private fun showChoiceDialog(actions: List<MenuAction>) {
        val builder = AlertDialog.Builder(itemView.context)
        builder.setSingleChoiceItems(CategoryChoiceAdapter(actions, this), -1) { dialog: DialogInterface?, which: Int ->
            dialog!!.dismiss()
            if (listener != null) {
                listener.onLandscapeSelected(actions[which].code)
            }
        }
        builder.create().show()
    }

    /**
     * Only checked actions become buttons, but the dialog is given the full list from the button
     * count onward. With five actions of which two are checked, two buttons appear and the dialog
     * lists actions 2 to 4.
     */
    private fun populateButtons(state: CurrentLandscapeSectionState) {
        buttonsContainer.removeAllViews()
        val actions = state.actions.actions.list()
        val checked = ArrayList<MenuAction>()
        for (action in actions) {
            if (action.checked) {
                checked.add(action)
            }
        }
        addThumbnails(checked)
        ViewUtils.setShown(buttonsContainer, buttonsContainer.childCount > 0)
        ViewUtils.setVisible(menuButton, buttonsContainer.childCount < actions.size)
        if (buttonsContainer.childCount < actions.size) {
            showMenuButton(actions.subList(buttonsContainer.childCount, actions.size))
        }
    }

    /**
     * Measuring the card unconstrained gives its natural height, which sizes the icon square and
     * the placeholder.
     */
    fun bind(state: CurrentLandscapeSectionState) {
        this.state = state
        val size = itemView.resources.getDimensionPixelSize(DimenIds.cardHeight)
        cardView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val height = cardView.measuredHeight
        val lp = iconView.layoutParams
        lp.width = height
        lp.height = height
        iconView.layoutParams = lp
        iconView.setImageDrawable(getPlaceholder(height))
        // Listeners and buttons are reset first so a recycled holder keeps nothing from the item
        // it showed before.
        cardView.setOnClickListener(null)
        if (state.item != null) {
            cardView.setOnClickListener { listener?.onCardClick() }
        }
        ViewUtils.setShown(buttonsContainer, false)
        ViewUtils.setVisible(menuButton, false)
        menuButton.setOnClickListener(null)
        val item = state.item
        // With no item, only the placeholder stays and no load or buttons follow.
        if (item == null) {
            val tag = "LandscapeOrganizer::CurrentLandscapeCategoryViewHolder"
            Logger.debug(tag, "bind: not set!")
            return
        }
        val tag = "LandscapeOrganizer::CurrentLandscapeCategoryViewHolder"
        Logger.debug(tag, "bind: cat=${item.category}, stub=${item.isPlaceholder}, landscape=${item.landscapeId}")
        thumbnailLoader.loadInto(0, item, iconView)

        if (state.actions.started && !state.actions.actions.list().isEmpty()) {
            populateButtons(state)
        }
    }

    /**
     * Rows show the action's icon tinted with the icon colour and its title; row ids are the
     * positions, and the holder is used only to get an inflater for new rows.
     */
    internal class CategoryChoiceAdapter(private val items: List<MenuAction>, holder: CurrentLandscapeCategoryViewHolder) : BaseAdapter() {
        private val holder: CurrentLandscapeCategoryViewHolder
        init {
            this.holder = holder
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): Any {
            return items[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row view is reused instead of inflating a new one.
            val v = checkNotNull(convertView ?: ViewUtils.inflater(holder.itemView)
                .inflate(LayoutIds.choice_item, parent, false))
            val action = getItem(position) as MenuAction
            val iconView = v.findViewById<ImageView>(R2.icon)
            iconView.setImageDrawable(DrawableUtils.getTintedDrawableFromColorRes(parent.context, CoverIconMapper.instance.iconFor(action.code), ColorIds.iconTint))
            val labelView = v.findViewById<TextView>(R2.label)
            labelView.text = action.title
            return v
        }
    }
}
