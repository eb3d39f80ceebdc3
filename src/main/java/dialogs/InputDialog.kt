package dialogs

import android.app.Activity
import android.text.InputFilter
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import i18n.Strings

/**
 * A dialog that asks for one line of text: OK hands the text to onOk, Cancel or back calls
 * onCancel.
 */
class InputDialog(private val activity: Activity) {
    var onOk: ((String) -> Unit)? = null
    var onCancel: (() -> Unit)? = null

    fun create(title: String, hint: String, initialValue: String?, maxLength: Int): AlertDialog {
        val edit = EditText(activity)
        edit.hint = hint
        edit.isSingleLine = true
        edit.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        edit.setText(initialValue)
        return AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(edit)
            .setPositiveButton(Strings.get("OK")) { _, _ -> onOk?.invoke(edit.text.toString()) }
            .setNegativeButton(Strings.get("Cancel")) { _, _ -> onCancel?.invoke() }
            .setOnCancelListener { onCancel?.invoke() }
            .create()
    }
}
