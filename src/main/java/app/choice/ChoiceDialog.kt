/*
 * Holds the options, title and selection for a single-choice list dialog and builds an AlertDialog
 * from them on demand. Callers set options, title, selectedIndex and showOkButton, subscribe to
 * the signals, then call createDialog. Row taps fire choiceSignal with the row index, the optional
 * OK button fires okSignal, and cancelling fires cancelSignal. Dismissing the dialog removes every
 * listener from all three signals, so listeners must be added again for each new dialog.
 */
package app.choice

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import app.event.Signal
import yo.app.R.layout as LayoutIds
import yo.app.R.id as ViewIds
import i18n.Strings
import model.ChoiceItem

class ChoiceDialog {
    private var options: Array<CharSequence> = arrayOf<CharSequence>()
    private var title: String = "[Title]"
    var selectedIndex: Int = 0
    var showOkButton: Boolean = false

    /**
     * Dispatched when the positive option is selected.
     */
    val okSignal: Signal<Any?> = Signal<Any?>()

    /**
     * Dispatched when the dialog is cancelled.
     */
    val cancelSignal: Signal<Any?> = Signal<Any?>()

    /**
     * Dispatched when the selected choice is changed.
     */
    val choiceSignal: Signal<Int> = Signal()

    /**
     * Turns options into ChoiceItems whose ids are their index strings; for example, option 2 gets
     * id "2". Only the item at selectedIndex is checked, and the item at index 1, when there is
     * one, gets the translated description.
     */
    private fun buildItems(): MutableList<ChoiceItem> {
        val items: MutableList<ChoiceItem> = ArrayList()
        val selected: Int = selectedIndex
        var i: Int = 0
        val l: Int = options.size
        while (i < l) {
            val item: ChoiceItem = ChoiceItem(i.toString(), options.get(i).toString())
            items.add(item)
            if (i == 1) {
                item.description = Strings.translate("Keep the landscape while moving between cities")
            }
            item.isChecked = (i == selected)
            i++
        }
        return items
    }

    fun createDialog(activity: Activity): AlertDialog {
        // Throws IllegalStateException when no options were set.
        check(options.size > 0)
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        val items: MutableList<ChoiceItem> = buildItems()
        val adapter: ChoiceListAdapter = ChoiceListAdapter(activity, LayoutIds.choice_item, items)
        if (showOkButton) {
            val layout: View = activity.getLayoutInflater().inflate(LayoutIds.choice_dialog, null)
            builder.setView(layout)
            val okButton: Button = layout.findViewById(ViewIds.ok) as Button
            okButton.setText(Strings.translate("OK"))
            // The button only dispatches okSignal; it does not close the dialog, so that is left
            // to its listeners.
            okButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    okSignal.dispatch()
                }
            })
        }
        // Taps report the index but change neither selectedIndex nor the items' checked flags.
        builder.setSingleChoiceItems(adapter, selectedIndex, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                choiceSignal.dispatch(which)
            }
        })
        val alertDialog: AlertDialog = builder.create()
        alertDialog.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(dialog: DialogInterface) {
                cancelSignal.dispatch()
            }
        })
        // A cancel is followed by a dismiss, so cancelSignal listeners run before they are cleared
        // here.
        alertDialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface) {
                clearSignals()
            }
        })
        return alertDialog
    }

    fun clearSignals() {
        okSignal.removeAll()
        cancelSignal.removeAll()
        choiceSignal.removeAll()
    }

    fun getOptions(): Array<CharSequence> {
        return options
    }

    fun setOptions(options: Array<CharSequence>) {
        this.options = options
    }

    fun getTitle(): String {
        return title
    }

    fun setTitle(title: String) {
        this.title = title
    }
}
