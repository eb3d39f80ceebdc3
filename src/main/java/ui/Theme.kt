package ui

import text2.FontStyle

/** The fonts of the GL user interface. */
class Theme {
    /** For big one-line messages, such as the hero bubble's. */
    var largeFontStyle = FontStyle("sans-serif", 48)
}
