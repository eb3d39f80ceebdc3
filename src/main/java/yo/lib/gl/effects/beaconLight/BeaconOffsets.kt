package yo.lib.gl.effects.beaconLight

/** Where the beacon's ray starts, relative to the lamp, in vector units: at the lamp itself. */
const val XOFF = 0f
const val YOFF = 0f
