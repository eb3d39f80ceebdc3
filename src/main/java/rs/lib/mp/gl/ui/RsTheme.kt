package rs.lib.mp.gl.ui

import text2.FontStyle

/**
 * The theme of the GL user interface, as the stage's render configuration gives it: the font
 * styles that controls take their text from.
 */
interface RsTheme {
    /** The style of a control's small secondary text, such as a panel's details. */
    fun getMaterial(): FontStyle
}
