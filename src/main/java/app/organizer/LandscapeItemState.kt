/*
 * Describes a change to one landscape item at a position, built on CodedResult with the position
 * as its code and the two flags passed as highlighted and selected. The Factory builds the plain,
 * updated and removed forms; the companion's createSelected and createHighlighted build removed-
 * and updated-flagged states that also set fromCache or retryable.
 */
package app.organizer

import app.state3.CodedResult

class LandscapeItemState(code: Int, item: LandscapeViewItem, highlighted: Boolean, selected: Boolean): CodedResult<LandscapeViewItem>(code, item, highlighted, selected) {
    /**
     * Mirrors the code given to CodedResult, so position and code always hold the same number.
     */
    @JvmField
    val position: Int = code
    @JvmField
    val item: LandscapeViewItem = item
    /**
     * The item was replaced in place at position.
     */
    @JvmField
    val updated: Boolean = highlighted
    /**
     * The item was taken out of its category at position.
     */
    @JvmField
    val removed: Boolean = selected

    val index: Int
        get() = position
    val isAdded: Boolean
        get() = updated
    val isRemoved: Boolean
        get() = removed
    val categoryId: String
        get() = item.categoryId

    object Factory {
        fun create(index: Int, item: LandscapeViewItem) = LandscapeItemState(index, item, false, false)
        /**
         * Builds the same state as create, with both flags false.
         */
        fun changed(index: Int, item: LandscapeViewItem) = create(index, item)
        fun updated(index: Int, item: LandscapeViewItem) = LandscapeItemState(index, item, true, false)
        fun removed(index: Int, item: LandscapeViewItem) = LandscapeItemState(index, item, false, true)
    }

    companion object {
        @JvmField
        val factory = Factory

        /**
         * Passing selected = true sets removed, so this state reads as a removal, and it is
         * additionally marked fromCache.
         */
        fun createSelected(code: Int, item: LandscapeViewItem): LandscapeItemState {
            var result = LandscapeItemState(code, item, highlighted = false, selected = true)
            result.fromCache = true
            return result
        }

        /**
         * Passing highlighted = true sets updated, and the state is additionally marked retryable.
         */
        fun createHighlighted(code: Int, item: LandscapeViewItem): LandscapeItemState {
            var result = LandscapeItemState(code, item, highlighted = true, selected = false)
            result.retryable = true
            return result
        }
    }

    /**
     * Reads the id through CodedResult's data rather than through the item field.
     */
    val landscapeId: String
        get() = this.data.id
}
