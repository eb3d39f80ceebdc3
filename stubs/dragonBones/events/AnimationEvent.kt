// Stand-in for the DragonBones runtime's animation event (an outside skeletal-animation engine that
// no registry serves): "loopComplete" or "complete" of the named animation.
package dragonBones.events

import rs.lib.mp.event.Event

class AnimationEvent(type: String, val animationName: String?) : Event(type) {
    companion object {
        const val LOOP_COMPLETE = "loopComplete"
        const val COMPLETE = "complete"
    }
}
