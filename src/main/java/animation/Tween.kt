package animation

/** A tween of one property toward a target value; FloatTween does the work. */
typealias Tween = FloatTween
