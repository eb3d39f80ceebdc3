package buttons

import rs.lib.mp.gl.ui.Button2

/** A button that stands for a group of actions; it is skinned like the other buttons. */
open class ButtonGroup : Button2()
