package app.ui3

import rs.lib.mp.gl.ui.Button2

/** A large rounded button with one line of text. */
open class PillButton : Button2()
