package selection

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import coverimage.CoverIconMapper

object SelectionDialogs {
    /**
     * The icon of a landscape action, as the cover's action bar shows it.
     */
    fun getIcon(actionId: Int): Int = CoverIconMapper.instance.iconFor(actionId)

    /**
     * A dialog listing the options; a click closes it and hands on the option's index.
     */
    fun create(activity: Activity, options: Array<out CharSequence>, onClick: (Int) -> Unit): AlertDialog {
        return AlertDialog.Builder(activity)
            .setItems(options) { _, index -> onClick(index) }
            .create()
    }
}
