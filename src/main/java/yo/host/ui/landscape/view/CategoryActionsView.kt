/*
 * Shows the Restore and Add buttons for one category row and forwards their clicks to an
 * ActionCallback. The layout is inflated at construction and again in rebuildViews. bind stores
 * the index, item and callback, sets visibility from the item's flags and attaches handlers.
 * Restore calls onFinish and Add calls onStart. Detaching from the window drops the callback and
 * pendingAction.
 */
package yo.host.ui.landscape.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import app.callback2.ActionCallback
import com.google.android.material.button.MaterialButton
import i18n.Strings
import app.organizer.CategoryViewItem
import yo.app.R
import ui.ViewUtils

/**
 * View which shows actions associated with a category.
 *
 * Buttons:
 *
 * 1) Restore
 * 2) Add
 * 3) Edit
 */
class CategoryActionsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * These getters call findViewById on every access, so after rebuildViews they return the newly
     * inflated views.
     */
    private val categoryButtonsDivider: View?
        get() = findViewById(R.id.category_buttons_divider)

    private val find: MaterialButton
        get() = findViewById(R.id.find_button)

    private val add: MaterialButton
        get() = findViewById(R.id.add_button)

    val edit: MaterialButton
        get() = findViewById(R.id.edit_button)

    private var callback: ActionCallback? = null

    private var index: Int = -1
    /**
     * Set only by bind, and read by updateButtons, so updateButtons must not run before bind.
     */
    private lateinit var item: CategoryViewItem

    @JvmField
    var pendingAction: (() -> Unit)? = null

    init {
        inflateLayout()
        index = -1
    }

    fun bind(
        index: Int,
        categoryItem: CategoryViewItem,
        callback: ActionCallback) {
        this.index = index
        this.item = categoryItem
        this.callback = callback


        // The divider is hidden first so that a reused view shows it only when the check below
        // finds both Add and Restore shown.
        categoryButtonsDivider?.visibility = View.GONE

        updateButtons()

        find.apply {
            setOnClickListener { onFindClick(callback, it) }
            text = Strings.translate("Restore") + "..."
            icon = ContextCompat.getDrawable(this@CategoryActionsView.context, R.drawable.ic_restore)
        }

        add.apply {
            setOnClickListener { onAddClick(callback, it) }
            text = Strings.translate("Add") + "..."
            icon = ContextCompat.getDrawable(this@CategoryActionsView.context, R.drawable.ic_add)
        }

        if (item.showAdd && item.showRestore) {
            categoryButtonsDivider?.visibility = View.VISIBLE
        }
    }

    fun rebuildViews() {
        // Removes the old children before inflating so the layout is not added twice. Call bind
        // again afterwards to restore the texts, visibility and listeners.
        removeAllViews()
        inflateLayout()
    }

    /**
     * Drops the stored action and callback.
     */
    fun clearListeners() {
        pendingAction = null
        callback = null
    }

    override fun onDetachedFromWindow() {
        clearListeners()
        super.onDetachedFromWindow()
    }

    private fun inflateLayout() {
        val service = Context.LAYOUT_INFLATER_SERVICE
        val layoutInflater = context.getSystemService(service) as LayoutInflater
        layoutInflater.inflate(R.layout.category_actions, this, true)
    }

    private fun updateButtons() {
        val isRecording = item.showAdd
        // When shown, Restore is VISIBLE. If only Add is shown, Restore is INVISIBLE and keeps its
        // space. When neither is shown, it is GONE.
        find.visibility = if (item.showRestore) View.VISIBLE else if (isRecording) View.INVISIBLE else View.GONE
        ViewUtils.setVisible(add, item.showAdd)
    }

    private fun onFindClick(callback: ActionCallback, view: View) {
        callback.onFinish()
    }

    private fun onAddClick(callback: ActionCallback, view: View) {
        callback.onStart()
    }
}
