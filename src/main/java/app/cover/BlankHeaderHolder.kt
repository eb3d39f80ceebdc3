/*
 * Header holder built on FooterViewHolder whose bind override leaves its view unchanged.
 */
package app.cover

import android.view.View

class BlankHeaderHolder(itemView: View) : FooterViewHolder(itemView) {
    override fun bind() {
        // no implementation
    }
}
