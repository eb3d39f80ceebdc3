package card

/**
 * Told what the current landscape's card asks for: an action by its code, or nothing (cancel).
 */
interface LandscapeCardListener {
    fun onCardAction(action: Int)

    fun onCancel()
}
