package app.widget2

import android.content.Context
import android.widget.ArrayAdapter

/**
 * A plain list of menu entries, each shown by its title in the given item layout's text view; the
 * click handler reads the entry's itemId.
 */
class SimpleMenuAdapter(context: Context, layoutId: Int, textViewId: Int, items: Array<Item>) :
    ArrayAdapter<SimpleMenuAdapter.Item>(context, layoutId, textViewId, items) {

    class Item(val title: String, val itemId: String) {
        override fun toString(): String = title
    }
}
