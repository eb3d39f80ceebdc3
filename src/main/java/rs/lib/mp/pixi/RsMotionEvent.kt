package rs.lib.mp.pixi

/** The pointer event that display objects receive through onMotion. */
typealias RsMotionEvent = DisplayEvent
