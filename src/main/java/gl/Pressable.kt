package gl

/**
 * A view that shows a pressed state.
 */
interface Pressable {
    fun setPressed(value: Boolean)
}
