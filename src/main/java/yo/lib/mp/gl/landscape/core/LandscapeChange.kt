package yo.lib.mp.gl.landscape.core

import rs.lib.mp.event.Event

/** Told by LandscapeHost.landscapeSwitched: the landscape shown before and the one shown now. */
class LandscapeChange : Event("landscapeSwitched") {
    var oldLandscape: Landscape? = null
    var newLandscape: Landscape? = null
}
