package rs.lib.mp.gl.ui

/** A display object that shows a pressed state when the control that holds it is pressed. */
interface IPressable {
    fun setPressed(pressed: Boolean)
}
