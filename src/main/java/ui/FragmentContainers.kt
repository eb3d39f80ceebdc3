package ui

import yo.app.R

/**
 * Ids of the views that host a screen's fragment; DEFAULT is the fragment_container of the
 * screen's layout.
 */
object FragmentContainers {
    @JvmField
    val DEFAULT: Int = R.id.fragment_container
}
