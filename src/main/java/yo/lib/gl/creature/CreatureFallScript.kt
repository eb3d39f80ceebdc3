package yo.lib.gl.creature

/**
 * Drops a released creature: it falls with gravity, in world units a millisecond, from where it
 * is down to the height y it stood at, and the script finishes there.
 */
class CreatureFallScript(creature: CreatureActor, private val y: Float) : CreatureBehavior(creature) {
    private var speed = 0f

    override fun doStart() {
        speed = 0f
        if (creature.worldY <= y) finish()
    }

    override fun doTick(delta: Long) {
        speed += GRAVITY * delta
        val newY = creature.worldY - speed * delta
        if (newY > y) {
            creature.worldY = newY
            return
        }
        creature.worldY = y
        finish()
    }

    companion object {
        private const val GRAVITY = 0.002f
    }
}
