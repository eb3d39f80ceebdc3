package app.window

/**
 * A layer of the window that an indexed handler is told about.
 */
class Layer(val index: Int)
