package popup

import android.app.Activity
import android.widget.ListAdapter
import androidx.appcompat.app.AlertDialog

object PopupMenuDialogs {
    /**
     * A dialog listing the adapter's rows; a click closes it and hands on the row's index.
     */
    fun create(activity: Activity, adapter: ListAdapter, onClick: (Int) -> Unit): AlertDialog {
        return AlertDialog.Builder(activity)
            .setAdapter(adapter) { _, index -> onClick(index) }
            .create()
    }
}
