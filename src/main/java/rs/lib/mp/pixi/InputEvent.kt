package rs.lib.mp.pixi

/**
 * An input event from the platform (a key, a touch).
 */
open class InputEvent
