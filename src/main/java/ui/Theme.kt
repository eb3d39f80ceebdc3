package ui

import text2.FontStyle

/** The fonts of the GL user interface. */
class Theme {
    /** For big one-line messages, such as the hero bubble's. */
    var largeFontStyle = FontStyle("sans-serif", 48)

    /** The clock's digits. */
    var primaryStyle = FontStyle("sans-serif-light", 50)

    /** Beside the clock's digits: the AM/PM mark. */
    var secondaryStyle = FontStyle("sans-serif", 18)

    /** The clock's digits while the clock stands out (with its date, highlighted). */
    var highlightStyle = FontStyle("sans-serif", 50)

    /** The date under the clock. */
    var dateStyle = FontStyle("sans-serif", 18)

    /** Button labels. */
    var buttonStyle = FontStyle("sans-serif", 17)

    /** Running text, such as a button's text line. */
    var textStyle = FontStyle("sans-serif", 16)

    /** Small labels beside values. */
    var labelStyle = FontStyle("sans-serif", 14)
}
