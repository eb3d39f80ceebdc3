/*
 * Binds the footer row for a failed request: it hides the divider and message and shows a
 * localized Retry button that forwards clicks to the optional listener, doing nothing when that
 * listener is null.
 */
package app.cover

import android.view.View
import android.widget.Button
import yo.app.R
import app.view.setVisible
import i18n.Strings

class ErrorViewHolder(itemView: View, private val retryListener: RetryListener?) : FooterViewHolder(itemView) {

    override fun bind() {
        val divider: View = itemView.findViewById(R.id.divider)
        divider.setVisible(false)
        val errorText: View = itemView.findViewById(R.id.message)
        errorText.setVisible(false)
        val retryButton = itemView.findViewById<Button>(R.id.retry_button)
        retryButton.text = Strings.get("Retry")
        retryButton.setOnClickListener {
            retryListener?.onRetry()
        }
    }


    interface RetryListener {
        fun onRetry()
    }
}
