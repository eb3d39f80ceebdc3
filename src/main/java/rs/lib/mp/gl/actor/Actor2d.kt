/*
 * Places a display object in a projected 2D scene and drives its behaviour with scripts. Setting
 * worldX, worldY and worldZ converts world coordinates into the inherited screen x and y through
 * an optional Projector. updateDobScale combines the direction facing, flipX and the depth scale
 * into the inherited scale. A ticker forwards frame deltas to the current Script while isPlay is
 * true. A second script can wait in nextScript until the current one finishes or a control point
 * is reached, and pointer events feed the drag state, a drag script and taps.
 */
package rs.lib.mp.gl.actor

import app.core2.logError
import platform.Platform
import math.Geometry
import app.render.Projector
import app.time.FrameTicker
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.script.Script

/**
 * The constructor throws when content is null, so content is always set; it is added as a child in
 * doAdded and removed in doRemoved.
 */
open class Actor2d(content: DisplayObject?) : DisplayObjectContainer() {
    var ax: Float = 0f
    @JvmField
    var content: DisplayObject = content ?: throw RuntimeException("dob is null")
    @JvmField
    var toDisposeOnExit: Boolean = true
    @JvmField
    var autodispose: Boolean = false
    @get:JvmName("isFlipX")
    var flipX: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            updateDobScale()
            onFlipX.dispatch(null)
        }

    /**
     * Аниматик не всегда бывает повёрнут в ту сторону как хотелось бы нам. Заполняем это значение в мувиклипе и указываем тут только если он повёрнут налево.
     */
    var mcDirection: Int = 2
        set(value) {
            if (field == value) return
            field = value
            updateDobScale()
        }
    var ticker: FrameTicker? = null
        set(value) {
            if (field == value) return
            ticker?.tickEvent?.removeListener(onTickerTick)
            field = value
            if (value == null) return
            if (isPlay) value.tickEvent.addListener(onTickerTick)
        }

    /**
     * This listener is registered with the projector's yProjectionSignal in doAdded. It
     * re-projects y from worldY and worldZ without touching worldY, and it throws if projector is
     * null when the signal fires.
     */
    private val onYProjectionChange = object : EventListener<Any> {
        override fun onEvent(e: Any) {
            val p = checkNotNull(projector)
            super@Actor2d.y = p.projectY(worldY, worldZ)
        }
    }

    private val onTickerTick = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            // Ticks that arrive after disposal are ignored, so a disposed actor never advances its
            // script.
            if (isDisposed) return
            val time = checkNotNull(ticker).deltaTime
            tick(time)
        }
    }

    /**
     * If true child movie clip's and particles play.
     */
    open var isPlay: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            if (value) {
                ticker?.tickEvent?.addListener(onTickerTick)
            }
            else {
                ticker?.tickEvent?.removeListener(onTickerTick)
            }
            updateScriptPlay()
            if (!isAddingToStage) {
                doPlayChange(value)
            }
        }

    private val onScriptFinish = object : EventListener<Script.ScriptEvent> {
        override fun onEvent(e: Script.ScriptEvent) {
            // The listener removes itself from the finished script. A finished script that is no
            // longer the current one is ignored. A cancelled current script clears this.script but
            // does not start the queued script; only a normal finish does.
            val script = e.script
            script.onFinishSignal.removeListener(this)
            if (this@Actor2d.script !== script) return
            this@Actor2d.script = null
            if (script.isCancelled) return
            val nextScript = this@Actor2d.nextScript
            if (nextScript != null) {
                this@Actor2d.nextScript = null
                startScript(nextScript)
            }
        }

    }

    var script: Script? = null
        set(value) {
            if (field == value) return
            field?.onFinishSignal?.removeListener(onScriptFinish)
            field = value
            value?.onFinishSignal?.addListener(onScriptFinish)
            updateScriptPlay()
        }

    /**
     * Dispatched of exit.
     */
    @JvmField
    val onExit: EventSignal<ActorEvent> = EventSignal<ActorEvent>()
    @JvmField
    var onDisposed: EventSignal<ActorEvent> = EventSignal<ActorEvent>()

    @JvmField
    var onControlPoint = EventSignal<Event>()

    @JvmField
    var onFlipX: EventSignal<Event> = EventSignal<Event>()

    @JvmField
    var onPressChange: EventSignal<Any?> = EventSignal<Any?>()

    @JvmField
    var onTap: EventSignal<DisplayEvent> = EventSignal<DisplayEvent>()

    private var nextScript: Script? = null
    private var _scaleX: Float = 1f
    private var _scaleY: Float = 1f
    @JvmField
    var vx: Float = 0f
    @JvmField
    var vy: Float = 0f
    @JvmField
    var vz: Float = 0f
    var height: Float = 0f
    var width: Float = 0f
    var worldX: Float = 0f
        set(worldX) {
            if (field == worldX) return
            field = worldX
            val p = projector
            if (p != null) super.x = (p.projectX(worldX, worldZ))
            else super.x = (worldX)
        }
    var worldY: Float = 0f
        set(worldY) {
            if (field == worldY) return
            field = worldY
            val p = projector
            if (p != null) super.y = (p.projectY(worldY, worldZ))
            else super.y = (worldY)
        }
    var worldZ: Float = 0f
        set(value) {
            if (field == value) return
            field = value
            val p = projector
            if (p != null) {
                super.x = (p.projectX(worldX, value))
                super.y = (p.projectY(worldY, value))
            }
            if (isZOrderUpdateEnabled) updateZOrder()
            updateDobScale()

        }

    /**
     * If true then updateZOrder() is called.
     */
    private var isZOrderUpdateEnabled: Boolean = false
    private var locationTransform: LocationTransform? = null
    var projector: Projector? = null
    open var isPlaySimulation: Boolean = false
    var targetVx = 0f


    var isIdle = false
    var dragStartPoint: Point3? = null
        /**
         * onPressChange fires only when the pressed state changes, for example from null to a
         * press point or back to null on release.
         */
        private set(value) {
            if (field == value) return
            field = value
            onPressChange.dispatch()
        }
    var createDragScript: ((Actor2d) -> Actor2dScript)? = null
    val isDragged: Boolean
        get() = isHorizontalDragged || isVerticalDragged
    val isPressed: Boolean
        get() = dragStartPoint != null
    private var dragScript: Actor2dScript? = null
    var isHorizontalDragged: Boolean = false
    var isVerticalDragged: Boolean = false


    /**
     * With nothing queued, only onControlPoint is dispatched. If the current script is not
     * running, the queued script keeps waiting. Otherwise the current script is cancelled, and the
     * queued script starts only if that cancellation cleared this.script.
     */
    private fun handleControlPoint() {
        this.onControlPoint.dispatch(null)
        val nextScript = nextScript
        if (nextScript == null) return
        val s = this.script
        if (s != null) {
            if (!s.isRunning) return
            s.cancel()
            if (this.script != null) return
        }
        this.nextScript = null
        startScript(nextScript)
    }

    private fun startScript(s: Script) {
        // The field is cleared before cancel, which detaches onScriptFinish. Cancelling the old
        // script therefore cannot start nextScript through the finish handler.
        val current = this.script
        if (current != null) {
            this.script = null
            current.cancel()
        }
        this.script = s
        s.start()
    }

    val dobScale: Float
        get() = super.scaleX

    open var direction: Int = 2
        set(value) {
            if (field == value) return
            field = value
            updateDobScale()
        }

    val directionSign: Int
        get() = if (direction == 2 || direction == 3) 1 else -1

    override var scale: Float
        get() = _scaleX
        set(v) {
            _scaleX = v
            _scaleY = v
            updateDobScale()
        }

    override var scaleX: Float
        get() = super.scaleX
        set(v) {
            _scaleX = v
            updateDobScale()
        }

    override var scaleY: Float
        get() = super.scaleY
        set(v) {
            _scaleY = v
            updateDobScale()
        }

    fun getZScale(): Float {
        val p = projector
        if (p != null) return p.scaleAt(worldZ)
        return 1f
    }

    fun setDobX(v: Float) {
        super.x = v
    }

    fun setDobY(v: Float) {
        super.y = v
    }

    fun setZOrderUpdateEnabled(value: Boolean) {
        if (isZOrderUpdateEnabled == value) return
        isZOrderUpdateEnabled = value
    }

    private fun updateDobScale() {
        // The facing flips only when direction differs from mcDirection and direction is 1 or 2;
        // flipX then inverts the result. Example: with direction 1, mcDirection 2, flipX false,
        // _scaleX 2 and a depth scale of 0.5, super.scaleX becomes -1. With direction 3 there is
        // no flip.
        var flip = this.direction != this.mcDirection && (direction == 1 || this.direction == 2)
        flip = if (this.flipX) !flip else flip
        var scaleZ = if (projector != null) projector!!.scaleAt(worldZ) else 1f
        super.scaleX = ((if (flip) -1 else 1) * _scaleX * scaleZ)
        super.scaleY = (_scaleY * scaleZ)
    }

    fun setScreenX(x: Float) {
        val projector = projector
        if (projector != null) {
            // The value is unprojected at the current worldZ, so the actor keeps its depth and
            // lands at screen x.
            worldX = projector.unprojectX(x, worldZ)
        }
        else {
            worldX = x
        }
    }

    fun setScreenY(y: Float) {
        val projector = projector
        if (projector != null) {
            worldY = projector.unprojectY(y, worldZ)
        }
        else {
            worldY = y
        }
    }

    fun getScreenX(): Float {
        return x
    }

    fun getScreenY(): Float {
        return y
    }

    @JvmOverloads
    fun autoSizeAndHitArea(w: Int = -1, h: Int = -1) {
        var w = w
        var h = h
        // A missing size defaults to 30 density-scaled pixels.
        if (w == -1) w = (30 * Platform.density()).toInt()
        if (h == -1) h = (30 * Platform.density()).toInt()
        val bounds = Point3()
        DisplayUtil.measureBounds(content, bounds)
        // width and height store the measured content size times the logical scale. The hit
        // rectangle is centred on the actor's origin and uses the fitted bounds.
        width = bounds.x * scale
        height = bounds.y * scale
        bounds.x = Geometry.fitSize(bounds.x, w / scale)
        bounds.y = Geometry.fitSize(bounds.y, h / scale)
        hitRect = Rectangle(-bounds.x / 2, -bounds.y / 2, bounds.x, bounds.y)
    }

    override fun doAdded() {
        addChild(content)
        // The z-order is fixed before the base class handles the addition, so the actor is already
        // at its depth slot.
        if (isZOrderUpdateEnabled) updateZOrder()
        super.doAdded()
        val p = projector
        if (p != null) {
            val signal = p.yProjectionSignal
            signal?.addListener(onYProjectionChange)
        }
    }

    override fun doDispose() {
        // Clearing the ticker through its setter removes the tick listener. Only a running script
        // is cancelled before it is dropped, and onDisposed fires last.
        if (ticker != null) ticker = null
        if (nextScript != null) nextScript = null
        if (script != null) {
            if (script!!.isRunning) script!!.cancel()
            script = null
        }
        val e = ActorEvent(
            "disposed",
            this
        )
        onDisposed.dispatch(e)
    }

    override fun doMotion(e: DisplayEvent) {
        e.consumed = true
        // A press resets both drag flags and starts a drag script only if none is active. The drag
        // script clears its own reference when it finishes, so the next press can create a new
        // one.
        if (e.isPress()) {
            dragStartPoint = Point3(e.x, e.y)
            isHorizontalDragged = false
            isVerticalDragged = false
            if (dragScript == null) {
                val createDragScript = createDragScript
                if (createDragScript != null) {
                    val s = createDragScript(this)
                    s.onFinishCallbackFun = {
                        dragScript = null
                    }
                    dragScript = s
                    s.start()
                }
            }
        } else if (e.isMove()) {
            // On move, the horizontal flag mirrors e.isHandled() and the vertical flag mirrors
            // e.isCancelled().
            isHorizontalDragged = e.isHandled()
            isVerticalDragged = e.isCancelled()
        } else if (e.isRelease()) {
            dragStartPoint = null
        }
        updateScriptPlay()
        val script = script
        if (script is Actor2dScript) script.motion(e)
        // A release counts as a tap only if neither drag flag was set during the gesture.
        if (e.isRelease() && !isDragged) tap(e)
    }

    override fun doRemoved() {
        if (content.parent != null) removeChild(content)
        val p =  projector
        if (p != null) {
            val signal = p.yProjectionSignal
            signal?.removeListener(onYProjectionChange)
        }
        super.doRemoved()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        // With autodispose set, leaving the stage disposes the actor at most once.
        if (autodispose && !isDisposed) dispose()
    }

    fun setLocationTransform(t: LocationTransform) {
    }

    protected open fun doTap(e: DisplayEvent) {}
    /**
     * Order is the subclass hook, then the current Actor2dScript, then onTap listeners.
     */
    fun tap(e: DisplayEvent) {
        doTap(e)
        val script = script
        if (script is Actor2dScript) script.tap(e)
        onTap.dispatch(e)
    }

    fun exited() {
        doExited()
        val e = ActorEvent(EVENT_EXIT, this)
        onExit.dispatch(e)
        // onExit listeners run before the optional dispose, so they still see a live actor.
        if (toDisposeOnExit && !isDisposed) dispose()
    }

    protected open fun doExited() {}


    fun controlPoint() {
        handleControlPoint()
    }

    fun getContainer(): DisplayObjectContainer? {
        return content as? DisplayObjectContainer
    }

    private fun updateScriptPlay() {
        val p = isPlay
        val sub = script
        sub?.setPlay(p)
    }

    /**
     * Main tick function.
     */
    open fun tick(time: Long) {
        script?.tick(time)
    }

    protected open fun doPlayChange(play: Boolean) {}

    fun runScript(s: Script) {
        // Only this public entry copies isPlaySimulation into the script; runNextScript does not.
        s.setPlaySimulation(isPlaySimulation)
        runScript(s, false)
    }

    fun runNextScript(s: Script) {
        runScript(s, true)
    }

    private fun runScript(nextScript: Script, wait: Boolean) {
        // Re-running the current or the queued script does nothing. Any other queued script is
        // cancelled and replaced. The new script waits only when wait is true, a current script is
        // running and the actor is not idle; otherwise it replaces the current script at once.
        if (script === nextScript) return
        if (this.nextScript === nextScript) return
        if (this.nextScript != null) {
            this.nextScript!!.cancel()
            this.nextScript = null
        }
        val current = this.script
        if (wait && current != null && current.isRunning && !isIdle) {
            this.nextScript = nextScript
            return
        }
        startScript(nextScript)
    }


    fun reflectZ() {
        updateZOrder()
        updateDobScale()
    }

    /**
     * Invisible siblings, and siblings that are not actors and have a NaN pseudoZ, are skipped in
     * both scans. Each scan stops at the first sibling that blocks it. Example: sibling depths [5,
     * 3, this=4] give position 2; the backward scan passes 3 and stops at 5, so the actor moves to
     * index 1.
     */
    fun updateZOrder() {
        val parent = this.parent
        if (parent == null) return
        var position = parent.children.indexOf(this)
        if (position == -1) logError("child is not inside parent")

        var newPosition = position
        var i: Int
        var n: Int

        // Move behind visible neighbours that are closer
        i = position
        while (i != 0) {
            var test: Float
            val ob: DisplayObject = parent.getChildAt(--i)
            if (!ob.isVisible) continue

            val actor2d = ob as? Actor2d
            if (actor2d != null) {
                test = actor2d.worldZ
            }
            else {
                if (ob.pseudoZ.isNaN()) continue
                test = ob.pseudoZ
            }
            if (this.worldZ > test) {
                newPosition = i
            }
            else {
                break
            }
        }

        // Move in front of visible neighbours that are farther
        n = parent.children.size
        i = position
        while (i != n - 1) {
            var test: Float
            val ob: DisplayObject = parent.getChildAt(++i)
            if (!ob.isVisible) continue

            val actor2d = ob as? Actor2d
            if (actor2d != null) {
                test = actor2d.worldZ
            }
            else {
                if (ob.pseudoZ.isNaN()) continue
                test = ob.pseudoZ
            }
            // Equal depths stop the scan, so an actor never passes a sibling at the same depth.
            if (!(this.worldZ < test)) {
                break
            }
            newPosition = i
        }

        if (position == newPosition) {
            return
        }

        parent.addChildAt(this, newPosition)
    }

    companion object {
        const val EVENT_EXIT = "exit"

        @JvmStatic
        fun getDobZ(dob: DisplayObject): Float {
            if (dob is Actor2d) return dob.worldZ
            else return dob.pseudoZ
        }
    }
}
