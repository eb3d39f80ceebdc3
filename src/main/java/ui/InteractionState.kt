package ui

import rs.lib.mp.gl.display.LayoutBox

/**
 * The box of the wallpaper screen that the user's touches act on; the screens place it below
 * the status bar cover.
 */
class InteractionState : LayoutBox()
