package app.landscape.ui2

/**
 * Told when the current landscape's card or one of its actions is tapped.
 */
interface CurrentLandscapeListener {
    fun onLandscapeSelected(code: Int)

    fun onCardClick()
}
