package yo.lib.gl.town.house.window

import yo.lib.gl.town.house.Room

/**
 * A plain house window: lit at night while its room light is on, with no box behind it.
 */
open class SimpleWindow(room: Room, name: String) : Window(room, name)
