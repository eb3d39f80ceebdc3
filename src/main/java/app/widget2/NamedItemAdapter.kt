/*
 * Adapts an array of NamedItem entries to a list view; ArrayAdapter shows each entry's toString,
 * which returns its name, while the public itemId is left for callers to read.
 */
package app.widget2

import android.content.Context
import android.widget.ArrayAdapter

class NamedItemAdapter(context: Context, resource: Int, textViewResourceId: Int, objects: Array<NamedItem>) :
    ArrayAdapter<NamedItemAdapter.NamedItem>(context, resource, textViewResourceId, objects) {

    class NamedItem {
        private var name: String
            get() = field
        @JvmField
        var itemId: String

        constructor(name: String, id: String) {
            this.name = name
            this.itemId = id
        }

        override fun toString(): String {
            return this.name
        }
    }
}
