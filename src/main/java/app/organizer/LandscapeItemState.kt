package app.organizer

import app.state3.CodedResult

class LandscapeItemState(code: Int, item: LandscapeViewItem, highlighted: Boolean, selected: Boolean): CodedResult<LandscapeViewItem>(code, item, highlighted, selected) {
    companion object {
        /**
         * A selected state is also marked as coming from cache.
         */
        fun createSelected(code: Int, item: LandscapeViewItem): LandscapeItemState {
            var result = LandscapeItemState(code, item, highlighted = false, selected = true)
            result.fromCache = true
            return result
        }

        /**
         * A highlighted state is also marked as retryable.
         */
        fun createHighlighted(code: Int, item: LandscapeViewItem): LandscapeItemState {
            var result = LandscapeItemState(code, item, highlighted = true, selected = false)
            result.retryable = true
            return result
        }
    }

    /**
     * Reads the id of the wrapped item each time.
     */
    val landscapeId: String
        get() = this.data.id
}
