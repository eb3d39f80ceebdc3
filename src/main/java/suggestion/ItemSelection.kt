package suggestion

import app.state.StateFlags

/** A row of the suggestion list and its position. */
class ItemSelection(@JvmField val position: Int, @JvmField val item: StateFlags)
