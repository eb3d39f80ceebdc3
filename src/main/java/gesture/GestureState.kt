package gesture

/**
 * The state of the screen's gesture: its type, its progress value (negative while it runs back)
 * and the mode that the remote control sets (0 idle, 1 select).
 */
class GestureState {
    var type = 0
    var value = 0f
    var mode = 0
}
