/*
 * Lets the user lift a creature upward by dragging it and then drop it. On start it pauses the
 * creature's current script, installs itself as the creature's script, saves the position and
 * animation state, and plays the walk animation. Motion events move the creature during an upward
 * drag and end the script if the drag turns horizontal first. On release the script finishes at
 * once if the creature is on the ground; otherwise it finishes after a fall sub-script completes
 * without being cancelled. doFinish restores the saved animation state and reinstates the previous
 * script.
 */
package yo.lib.gl.creature

import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.pixi.Point3
import rs.lib.mp.script.Script

class CreatureDragScript(creature: CreatureActor) : CreatureBehavior(creature) {

    private var previousScript: Script? = null
    private var isVerticalDrag = false
    private lateinit var dragScreenPoint: Point3
    private lateinit var initialScreenPoint: Point3
    private lateinit var oldWorldPoint: Point3
    private var savedTimeScale = 1f
    private var animationName: String? = null
    private var wasPlaying = false
    private var playAfter = false
    private val startWorldPoint = Point3()
    private val currentWorldPoint = Point3()

    override fun doStart() {
        super.doStart()
        // Cancelling here happens before oldWorldPoint is set, which is how doFinish knows to skip
        // restoring.
        if (!creature.canDragUp) {
            cancel()
            return
        }
        previousScript = creature.script
        if (previousScript != null) (previousScript as Script).isPlay = false
        creature.script = this
        dragScreenPoint = Point3(creature.getScreenX(), creature.getScreenY())
        initialScreenPoint = dragScreenPoint
        oldWorldPoint = Point3(creature.worldX, creature.worldY)

        val armature = checkNotNull(creature.body.currentArmature)
        val animation = armature.animation
        // The time scale, animation name and playing flag are saved so doFinish can restore them
        // and either resume or stop on the same animation.
        savedTimeScale = animation.timeScale
        val state = animation.state
        animationName = state?.name
        wasPlaying = creature.body.isPlay
        playAfter = animation.state?.isPlaying == true
        creature.body.animationName = "walk"
        creature.body.startAnimation()
        // The body's play state follows this script's own flag, and doPlay keeps the two in step
        // afterwards.
        creature.body.isPlay = isPlay
    }

    override fun doFinish() {
        // A drag cancelled before it took over the creature, or by its disposal, has nothing to
        // restore.
        if (isCancelled && (!::oldWorldPoint.isInitialized || creature.isDisposed)) return
        creature.body.isPlay = wasPlaying
        val armature = checkNotNull(creature.body.currentArmature)
        val animation = armature.animation
        animation.timeScale = savedTimeScale
        if (playAfter) {
            animation.gotoAndPlay(animationName)
        } else {
            animation.gotoAndStop(animationName)
        }
        creature.script = previousScript
    }

    override fun doPlay(value: Boolean) {
        super.doPlay(value)
        creature.body.isPlay = value
    }

    override fun doMotion(e: DisplayEvent) {
        // Once the drag is vertical, events are marked handled so nothing else reacts to them.
        if (isVerticalDrag) e.setHandled(true)
        if (e.isPress()) {
            // A new press rebases the drag on the creature's current screen position and cancels a
            // fall in progress, so the creature can be caught mid-fall.
            dragScreenPoint = Point3(creature.getScreenX(), creature.getScreenY())
            subScript?.cancel()
        } else if (e.isMove()) {
            val startPoint = actor.dragStartPoint ?: return
            if (actor.isHorizontalDragged && !isVerticalDrag) {
                finish()
                return
            }
            // Vertical mode turns on only when the pointer is above its start point: start y 300
            // and current y 280 give -20 and enable it. It then stays on for the rest of the
            // script.
            if (actor.isVerticalDragged && !actor.isHorizontalDragged && e.y - startPoint.y < 0) {
                isVerticalDrag = true
            }
            if (isVerticalDrag) {
                startWorldPoint.x = startPoint.x
                startWorldPoint.y = startPoint.y
                currentWorldPoint.x = e.x
                currentWorldPoint.y = e.y
                val parent = checkNotNull(creature.parent)
                // The pointer offset is measured in the parent's local coordinates and added to
                // the position captured at the last press.
                parent.globalToLocal(startWorldPoint, startWorldPoint)
                parent.globalToLocal(currentWorldPoint, currentWorldPoint)
                val ax = startWorldPoint.x
                val ay = startWorldPoint.y
                val bx = currentWorldPoint.x
                val by = currentWorldPoint.y
                // Example: dragScreenPoint (100, 400), start (50, 300) and current (60, 250) give
                // (110, 350) before projection.
                var newX = dragScreenPoint.x + (bx - ax)
                var newY = dragScreenPoint.y + (by - ay)
                val projector = creature.projector
                if (projector != null) {
                    // With a projector, the position is converted to world coordinates at the
                    // creature's current depth.
                    newX = projector.screenToWorldX(newX, creature.worldZ)
                    newY = projector.screenToWorldY(newY, creature.worldZ)
                }
                // World y is clamped at 0 so the creature can't be dragged below the ground.
                if (newY < 0) newY = 0f
                if (creature.canDragHorizontally) creature.worldX = newX
                creature.worldY = newY
                val armature = checkNotNull(creature.body.currentArmature)
                armature.animation.timeScale = 2f
            }
        } else if (e.isRelease()) {
            // Released on the ground: no fall is needed.
            if (creature.worldY == 0f) {
                finish()
                return
            }
            val h = oldWorldPoint.y
            // The world y saved when the drag began is passed as the fall script's second
            // argument.
            val script = CreatureFallScript(creature, h)
            script.onFinishCallbackFun = audio@{ s: Script ->
                if (s.isCancelled) return@audio
                finish()
            }
            runSubScript(script)
        }
    }
}
