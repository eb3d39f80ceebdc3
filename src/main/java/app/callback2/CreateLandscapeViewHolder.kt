/*
 * Binds the landscape-creation row. Construction sets a localized title. Bind wires the two icons
 * and the row itself to pause, resume and hide on the PanelController. The controller's dialog
 * state then decides between attaching the buttons view and calling show.
 */
package app.callback2

import android.app.Activity
import android.view.View
import android.widget.TextView
import app.landscape.ui2.BaseViewHolder
import app.organizer.DialogState
import yo.app.R as R2
import java.lang.ref.WeakReference
import i18n.Strings

class CreateLandscapeViewHolder(
    itemView: View,
    private val callback: PanelController,
) : BaseViewHolder(itemView) {

    private var activityRef: WeakReference<Activity> = WeakReference(null)

    init {
        titleView.text = Strings.localize("Create landscape from your photo")
    }

    /**
     * A null state counts as not visible, so show is called; only a visible state gets the buttons
     * container attached to the controller.
     */
    private fun updateButtons(state: DialogState?) {
        if (state?.visible == true) {
            val buttons = itemView.findViewById<View>(R2.id.buttons)
            callback.attachView(buttons)
        } else {
            callback.show()
        }
    }

    fun bind() {
        leftIcon.setOnClickListener {
            callback.pause()
        }
        rightIcon.setOnClickListener {
            callback.resume()
        }
        itemView.setOnClickListener {
            callback.hide()
        }
        updateButtons(callback.getRenderer())
    }

    /**
     * These getters look the view up on every access rather than caching it, so each listener set
     * in bind does a fresh findViewById.
     */
    private val leftIcon: View
        get() = itemView.findViewById(R2.id.left_icon)

    private val rightIcon: View
        get() = itemView.findViewById(R2.id.right_icon)

    private val titleView: TextView
        get() = itemView.findViewById(R2.id.text)

    override val viewType: Int get() {
        return 7
    }

    fun setActivityRef(activityRef: WeakReference<Activity>) {
        this.activityRef = activityRef
    }
}
