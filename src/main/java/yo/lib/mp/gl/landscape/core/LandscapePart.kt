/*
 * Builds a tree of landscape parts, each bound to one display object in a scene graph, and drives
 * them through init, preload, start, attach, detach and dispose. A parent pushes every step down
 * to its children, and add() brings a new child up to the parent's current step at once. On
 * attach, a part looks up its display object by a slash path inside the parent's container, or
 * creates and inserts one, and records its starting position and height. Parallax moves that
 * object from the recorded position using its own or the nearest ancestor's parallax distance,
 * which is cached per part. Preloading gathers each part's task and its children's tasks into one
 * composite task, optionally wrapped with a timeout.
 */
package yo.lib.mp.gl.landscape.core

import app.core2.CrashReporter
import app.core2.logError
import landscape.LandscapeContext
import landscape.LandscapeContextDelta
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.pixi.getChildren
import rs.lib.mp.pixi.getStage
import rs.lib.mp.pixi.setPseudoZ
import rs.lib.mp.pixi.setScaleY
import rs.lib.mp.pixi.isInteractive
import rs.lib.mp.pixi.setInteractive
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.Task2
import rs.lib.mp.task.WrapperTask
import sound.SoundManager
import app.texture.AssetHub
import app.util2.AngleUtils

/**
 * The landscape may be null here; init() then copies it from the parent. The path names the
 * display object inside the parent's container, and the anchor chooses where a newly created
 * object is inserted.
 */
open class LandscapePart @JvmOverloads constructor(landscape: Landscape?, path: String?, anchor: String? = null) {
    /**
     * If true and the found DisplayObject is not a DisplayObjectContainer, a new container is inserted in between.
     * The (old) dob becomes its single child and gets [WRAPPED_CONTENT_NAME] as a name.
     */
    var wantContainer = false
    /**
     * Set by doAttachDob() and cleared by detachDob(), so it is non-null only while the part is
     * attached and its path resolved.
     */
    var dob: DisplayObject? = null
    /**
     * Reading it before the constructor or init() has assigned it throws, as with any lateinit
     * property.
     */
    lateinit var landscape: Landscape
    lateinit var context: LandscapeContext
    var name: String? = null
    var parent: LandscapePart? = null
    var children = ArrayList<LandscapePart>()
    var isDisposed = false
    protected var path: String? = null
    private val anchor: String?

    /**
     * Preload task; the part is preloaded when this task is finished.
     */
    protected var preloadTask: Task2? = null

    /**
     * Preload task timeout in milliseconds. Timeout=-1 means no timeout.
     */
    protected var preloadTaskTimeoutMs = -1L


    /**
     * X position in vector units, multiplied by the vector scale for a created dob. Float.NaN if not used.
     */
    var vectorX = Float.NaN

    /**
     * Y position in vector units, multiplied by the vector scale for a created dob. Float.NaN if not used.
     */
    var vectorY = Float.NaN

    /**
     * Distance in meters, applied to the dob as pseudoZ (distance * pixelsPerMeter).
     */
    open var distance = Float.NaN
        set(value) {
            if (AngleUtils.isNearlyEqual(field, value)) return
            field = value
        }
    /**
     * Lazy, so the value is fixed at its first read: a read made before a parent is set gives null
     * from then on.
     */
    open val viewOrNull: LandscapeView? by lazy { parent?.viewOrNull }
    /**
     * Throws IllegalStateException when no view is reachable through the parents.
     */
    val view: LandscapeView by lazy { checkNotNull(viewOrNull) }

    /**
     * Pseudo Z in pixels, converted to [distance] with the projector's pixelsPerMeter.
     */
    private var pseudoZ = Float.NaN

    /**
     * See [visible]
     */
    private var isVisible = true

    /**
     * If true, content and children are attached together with the part and the container falls back
     * to the dob or the parent container, otherwise [customContainer] is required.
     */
    protected var isAutoContentContainer = true

    /**
     * Optional container to use instead of dob
     */
    protected var customContainer: DisplayObjectContainer? = null

    /**
     * The distance affect y position only
     */
    protected var yParallaxDistance = Float.NaN

    /**
     * The distance affect y scale only
     */
    private var nearParallaxDistance = Float.NaN

    /**
     * The distance that affect dobs position depending on parallax settings of the parents
     */
    private var dobParallaxDistance = Float.NaN
    /**
     * Cache flag for dobParallaxDistance, set by requestDobParallaxDistance() and cleared by
     * resetDobParallaxRecursive().
     */
    private var isDobParallaxDistanceValid = false

    /**
     * Parallax distance of this part, Float.NaN if not set
     */
    open var parallaxDistance = Float.NaN
        set(value) {
            // Float comparison treats NaN as unequal to itself, so assigning NaN over NaN still
            // passes and still clears the caches.
            if (field == value) return
            field = value
            // Descendants without their own parallaxDistance inherit this value, so their cached
            // distances must be dropped as well.
            resetDobParallaxRecursive(this)
        }

    /**
     * A visible part is attached when its parent is attached and it is preloaded,
     * a hidden part is detached and its stage dob is hidden.
     */
    var visible: Boolean
        get() = isVisible
        set(value) {
            if (isVisible == value) return
            isVisible = value
            if (isVisible) {
                // try to attach ourselves to the parent
                if (checkNotNull(parent).isAttached && isPreloaded) {
                    attach()
                }
                return
            }
            // A hidden part that is not attached is left alone; an attached one is detached and
            // its stage object, found again by path, is hidden.
            if (isAttached) {
                detach()
                hideStageDob()
            }
        }

    /**
     * Dispatched by detach() after the children are detached, but before doDetach() and before the
     * dob is released.
     */
    val onDetach = EventSignal<Any>()

    /**
     * Kept across detach and attach, so a part that creates its own object reuses the same
     * instance each time.
     */
    protected var createdDob: DisplayObject? = null
    var isAttached = false
    var isStarted = false
    private var isInitialized = false
    var isPreloaded = false
        internal set
    private var isEmpty = false
    /**
     * Set by opened(); attachShallow() reads it so that a part attached after opening still calls
     * opened() on its children.
     */
    private var wasOpened = false

    /**
     * See [isParallaxSetInDescendant]
     */
    private var _isParallaxSetInDescendant = false

    /**
     * True if [_isParallaxSetInDescendant] is current
     */
    private var isParallaxSetInDescendantValid = false

    @JvmOverloads
    constructor(path: String? = null, anchor: String? = null) : this(null, path, anchor)

    init {
        if (landscape != null) {
            this.landscape = landscape
        }
        this.path = path
        this.anchor = anchor
    }

    private fun attachDob() {
        if (this.dob != null) {
            logError("LandscapePart.attachDob(), sprite is already attached, this=${this}")
            return
        }
        doAttachDob()
    }

    private fun attachShallow() {
        if (isAttached) {
            logError("LandscapePart.attachShallow(), second call")
            return
        }
        if (parent == null) {
            // A missing parent is reported, not thrown, but doAttachDob() then fails its
            // checkNotNull when the part has a path.
            CrashReporter.setString("this", toString())
            CrashReporter.recordException(IllegalStateException("parent is null"))
        }
        // Marked attached before attachDob() and doAttach(), so those hooks already see isAttached
        // as true.
        isAttached = true
        attachDob()
        doAttach()

        for (childPart in children) {
            if (wasOpened) {
                childPart.opened()
            }
        }
    }

    /**
     * Only a created dob is taken out of the scene; a found one stays there. Either way it gets
     * its recorded position back, which undoes any parallax offset.
     */
    private fun detachDob() {
        val dob = checkNotNull(dob)
        doDetachDob()
        val il = initialLocation
        if (il != null) {
            dob.x = il.x
            dob.y = il.y
        }
        this.dob = null
    }

    private fun hideStageDob() {
        // Looks the object up by the full path under the parent's container; a part without a path
        // hides nothing.
        val pathForDob = path ?: return
        val dob = DisplayUtil.getChildByPath(checkNotNull(parent).container, pathForDob)
        dob?.isVisible = false
    }

    /**
     * Null until the dob is attached.
     */
    private var initialLocation: Point3? = null

    private fun setInitialLocation(x: Float, y: Float) {
        // Reuses the same Point3 after the first attach instead of allocating a new one.
        if (initialLocation == null) {
            initialLocation = Point3(x, y)
        }
        initialLocation!!.run {
            this.x = x
            this.y = y
        }
    }

    private fun startShallow() {
        if (isStarted) {
            logError("LandscapePart.startShallow(), second time call")
            return
        }
        // doStart() runs before isStarted is set, so the hook still sees the part as not started.
        doStart()
        isStarted = true
    }

    fun add(child: LandscapePart) {
        add(-1, child)
    }

    open fun attach() {
        if (parent == null) {
            CrashReporter.setString("this", toString())
            CrashReporter.recordException(IllegalStateException("parent is null"))
        }
        // Starting comes before the already-attached guard, so a repeated call can still start a
        // part that has not started.
        if (!isStarted) {
            startShallow()
        }
        if (isAttached) {
            logError("LandscapePart.attach(), second call")
            return
        }
        // A pseudoZ stored while detached is turned into meters now. For example, pseudoZ 500 at
        // 10 pixels per meter gives distance 50, and doAttachDob() applies 50 × 10 = 500 back to
        // the object.
        if (!pseudoZ.isNaN()) {
            distance = pseudoZ / view.projector.pixelsPerMeter
        }
        attachShallow()
        // With a custom container, content and children are attached later by setContainer()
        // instead.
        if (isAutoContentContainer) {
            doContentAttach()
            attachChildren()
        }
        doAfterAttach()
        // Layout runs last, after the dob, the content, the children and doAfterAttach() are all
        // in place.
        layout()
    }

    protected fun attachChildren() {
        for (i in 0 until children.size) {
            val child = children[i]
            if (child.visible) {
                // Attached children and children not yet preloaded are skipped. A hidden child is
                // not attached, but its stage object is hidden so it does not show.
                if (!child.isAttached && child.isPreloaded) {
                    child.attach()
                }
                continue
            }
            child.hideStageDob()
        }
    }

    fun buildDobForKey(key: String): DisplayObject {
        return checkNotNull(buildDobForKeyOrNull(key))
    }

    open fun buildDobForKeyOrNull(key: String?): DisplayObject? {
        // Asks up the tree; the top part must override this, because at the root parent is null
        // and checkNotNull throws.
        return checkNotNull(parent).buildDobForKeyOrNull(key)
    }

    open fun detach() {
        if (!isAttached) {
            logError("LandscapePart.detach(), part is not attached")
            return
        }
        // Cleared first, so a repeated detach() triggered from a child or listener is logged and
        // ignored.
        isAttached = false
        // Children are detached while this part's dob and container are still in place.
        detachChildren()

        onDetach.dispatch(null)

        doDetach()
        if (dob != null) {
            detachDob()
        }
    }

    protected fun detachChildren() {
        val n = children.size
        // Iterates over a copy, so a child's detach hooks can change children without breaking the
        // loop.
        val childrenCopy = ArrayList<LandscapePart>(n)
        for (i in 0 until n) {
            childrenCopy.add(children[i])
        }
        for (child in childrenCopy) {
            if (child.isAttached) {
                child.detach()
            }
        }
    }

    open fun dispose() {
        // Order: detach, dispose all children, run doDispose(), then leave the parent. Because the
        // part is already detached, parent.remove() does not detach it again.
        if (isAttached) {
            detach()
        }
        removeAll()
        doDispose()
        parent?.let {
            it.remove(this)
            parent = null
        }
        isDisposed = true
    }

    protected open fun doAfterAttach() {
        // override me
    }

    protected open fun doAttach() {
        // override me
    }

    protected open fun doAttachDob() {
        // A part without a path gets no dob at all.
        val path = this.path ?: return
        var isEmpty: Boolean
        var myContainer = checkNotNull(parent?.container)
        val childName: String
        // The path is split at the first slash. For "sky/cloud", the object "sky" is looked up
        // under the parent's container and must be a container; "cloud" is then the child name
        // inside it.
        val slashIndex = path.indexOf("/")
        if (slashIndex != -1) {
            childName = path.substring(path.indexOf("/") + 1)
            val dobPath = path.substring(0, path.indexOf("/"))
            val containerDob = DisplayUtil.getChildByPath(myContainer, dobPath)
            if (containerDob !is DisplayObjectContainer) {
                logError("LandscapePart.doAttachDob(), parent is not container")
                return
            }
            myContainer = containerDob
        } else {
            childName = path
        }
        val child = myContainer.getChildByNameOrNull(childName)
        // Starts as true when no object of that name exists, before the created-object branch
        // runs.
        isEmpty = child == null
        val view = viewOrNull
        // Falls back to 1 pixel per meter, so distance is then applied as a raw pseudoZ.
        val pixelsPerMeter = if (view != null && view.hasProjector()) view.projector.pixelsPerMeter else 1f
        var dob = child
        if (dob != null) {
            // Wraps a non-container in a new container that takes over its position and name, so
            // the part can still hold children. The original is moved to 0,0 inside the wrapper.
            if (dob !is DisplayObjectContainer && wantContainer) {
                val c = DisplayObjectContainer()
                c.x = dob.x
                c.y = dob.y
                c.name = dob.name
                if (dob is DisplayObjectContainer) {
                    c.setInteractive(dob.isInteractive())
                }
                // The original's index is read before it is added to the wrapper, and the wrapper
                // is then inserted at that index.
                val index = myContainer.getChildren().indexOf(dob)
                dob.x = 0f
                dob.y = 0f
                dob.name = WRAPPED_CONTENT_NAME
                c.addChild(dob)
                myContainer.addChildAt(c, index)
                dob = c
            }
            // A found container with no children counts as empty, but a TextureSprite does not.
            isEmpty = dob is DisplayObjectContainer && dob !is TextureSprite && dob.getChildren().size == 0
            dob.isVisible = true
            if (!distance.isNaN()) {
                dob.setPseudoZ(distance * pixelsPerMeter)
            }
            this.dob = dob
        } else {
            // No object of that name exists, so the part supplies one: the cached createdDob, or a
            // new one from doCreateDob().
            dob = createdDob
            if (dob == null) {
                dob = checkNotNull(doCreateDob())
                createdDob = dob
            }
            if (!distance.isNaN()) {
                dob.setPseudoZ(distance * pixelsPerMeter)
            }
            this.dob = dob
            if (!distance.isNaN()) {
                dob.setPseudoZ(distance * pixelsPerMeter)
            }
            if (view != null) {
                // Vector coordinates scale with the view. For example, vectorX 100 at vectorScale
                // 2 puts x at 200.
                val scale = view.vectorScale
                if (!vectorX.isNaN()) {
                    dob.x = vectorX * scale
                }
                if (!vectorY.isNaN()) {
                    dob.y = vectorY * scale
                }
            }
            dob.name = childName
            // With no anchor the object is added last, and with "#first" it goes first. Otherwise
            // it takes the anchor's index, which places it just before the anchor. For children
            // [a, b, c] and anchor "b", it lands at index 1. A missing anchor gives index 2, just
            // before c.
            if (anchor == null) {
                myContainer.addChild(dob)
            } else if (anchor == ANCHOR_FIRST) {
                myContainer.addChildAt(dob, 0)
            } else {
                val anchorDob = myContainer.getChildByNameOrNull(anchor)
                var childIndex = myContainer.getChildren().size - 1
                if (anchorDob == null) {
                    logError("LandscapePart.doAttachDob(), anchor not found, path=$path, anchor=$anchor")
                } else {
                    childIndex = myContainer.getChildren().indexOf(anchorDob)
                    if (childIndex == -1) {
                        logError("LandscapePart, anchorIndex = -1, path=$path, anchor=$anchor")
                        childIndex = myContainer.getChildren().size - 1
                    }
                }
                myContainer.addChildAt(dob, childIndex)
            }
        }

        // Used by doReflectParallax() as the base height for the y scale.
        this.initialHeight = DisplayUtil.getHeightOf(dob!!)

        // Recorded after wrapping and vector placement; it is the base for parallax offsets and
        // the position restored on detach.
        this.setInitialLocation(dob.x, dob.y)
        this.isEmpty = isEmpty
    }


    protected open fun doCreateDob(): DisplayObject? {
        // Default object for a path with no match: an empty container.
        return DisplayObjectContainer()
    }

    protected open fun doCreatePreloadTask(): Task2? {
        return null
    }

    protected open fun doDetach() {
        // override me
    }

    protected open fun doDetachDob() {
        // Removes only an object this part created, from whatever container holds it now.
        createdDob?.let {
            val container = it.parent
            container?.removeChild(it)
        }
    }

    protected open fun doDispose() {
        // override me
    }

    protected open fun doHalfDayTick() {
        // override me
    }

    protected open fun doInit() {
        // override me
    }

    protected open fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // override me
    }

    protected open fun doLayout() {
        // override me
    }

    protected open fun doOpened() {
        // override me
    }

    protected open fun doPlay(play: Boolean) {
        // override me
    }

    /**
     * Reacts on "special" event. Return true if processed it.
     */
    protected open fun doSpecialEvent(event: String): Boolean {
        // override me
        return false
    }

    /**
     * Start methods runs just before attach()
     */
    protected open fun doStart() {
        // override me
    }

    var container: DisplayObjectContainer
        @JvmName("assignContainer") set(value) {
            setContainer(value)
        }
        get() {
        // Without auto content containers, customContainer must be set, or this throws. Otherwise
        // it tries customContainer, then the dob, then the parent's container recursively. A dob
        // that is not a container throws.
        var container: DisplayObject?
        if (!this.isAutoContentContainer) {
            val customContainer = customContainer
            if (customContainer == null) {
                CrashReporter.setString("landscape", landscape.info?.id)
                error("container is null unexpectedly, this=${this}")
            }
            return customContainer
        }
        container = customContainer ?: dob
        if (container == null) {
            container = checkNotNull(parent).container
        }
        if (container is DisplayObjectContainer) {
            return container
        }
        throw IllegalStateException()
    }

    open fun getHasCustomContainer(): Boolean {
        // Walks up until some part has a custom container; at the root, parent is null and this
        // throws unless overridden.
        return customContainer != null || checkNotNull(parent).getHasCustomContainer()
    }

    val renderer: MpPixiRenderer
        get() = context.renderer

    fun getSoundManager(): SoundManager {
        return landscape.getContext().soundManager
    }

    fun getStage(): PixiStage {
        return checkNotNull(landscape.getStage())
    }

    open val vectorScale: Float
        get() = view.vectorScale

    fun getYostage(): AssetHub {
        return landscape.getYostage()
    }

    fun halfDayTick() {
        // Ticks every child, attached or not, depth first.
        doHalfDayTick()
        for (i in 0 until children.size) {
            val child = children[i]
            child.halfDayTick()
        }
    }

    fun init() {
        if (isInitialized) {
            throw IllegalStateException("init() called for the second time")
        }
        // Parts built without a landscape take their parent's, so the parent must already have
        // one.
        if (!this::landscape.isInitialized) {
            landscape = checkNotNull(parent).landscape
        }
        isInitialized = true
        context = landscape.getContext()
        // doInit() runs before the children are initialized and before this part's preload task is
        // created.
        doInit()
        for (child in children) {
            if (!child.isInitialized) {
                child.init()
            }
        }
        preloadTask = doCreatePreloadTask()
        if (preloadTask == null) {
            // A part with no preload task counts as preloaded at once; otherwise it stays false
            // until the task's finish listener acts.
            isPreloaded = true
        }
        preloadTask?.let {
            if (!it.hasName()) {
                it.setName("LandscapePart.preloadTask, path=$path")
            }
            // The listener is added once, so it fires on a single finish only; a retry adds a new
            // one in requestCompositePreloadTask().
            it.onFinishSignal.addOnceListener(PreloadTaskListener(it, this))
        }
    }

    fun isEmpty(): Boolean {
        return isEmpty
    }

    open val isPlay: Boolean
        get() = landscape.isPlay()

    /**
     * Returns true if parallax distance is set in a descendant element
     */
    fun isParallaxSetInDescendant(): Boolean {
        // The answer is cached after the first call. The search is depth first and stops at the
        // first child, or deeper descendant, whose parallaxDistance is not NaN.
        if (isParallaxSetInDescendantValid) {
            return _isParallaxSetInDescendant
        }
        var result = false
        for (i in 0 until children.size) {
            val child = children[i]
            result = if (!child.parallaxDistance.isNaN()) {
                true
            } else {
                child.isParallaxSetInDescendant()
            }
            if (result) break
        }
        _isParallaxSetInDescendant = result
        isParallaxSetInDescendantValid = true
        return result
    }

    fun landscapeContextChange(delta: LandscapeContextDelta) {
        // A detached part skips the hook and its whole subtree, including any attached
        // descendants.
        if (!this.isAttached) {
            return
        }
        doLandscapeContextChange(delta)
        for (part in children) {
            part.landscapeContextChange(delta)
        }
    }

    fun layout() {
        // Does nothing before start. Detached or hidden children and their subtrees are not laid
        // out.
        if (!isStarted) return
        doLayout()
        for (child in children) {
            if (!child.isAttached || !child.visible) continue
            child.layout()
        }
    }

    fun opened() {
        doOpened()
        for (child in children) {
            if (child.isAttached) {
                child.opened()
            }
        }
        // Set after the children are notified; later attaches use it to call opened() on children.
        wasOpened = true
    }

    fun remove(child: LandscapePart) {
        // A part that belongs to another parent is ignored.
        if (child.parent != this) {
            return
        }
        if (child.isAttached) {
            child.detach()
        }
        val index = children.indexOf(child)
        if (index != -1) {
            children.removeAt(index)
        } else {
            logError("LandscapePart.remove(), child not found in parent array.")
        }
        child.parent = null
        // A detach hook could attach the child again, so it is checked after removal and reported
        // if still attached.
        if (child.isAttached) {
            CrashReporter.setString("child", child.toString())
            CrashReporter.recordException(IllegalStateException("child is attached after removal"))
        }
    }

    fun removeAll() {
        var guard = 1000
        // Always disposes the first child. dispose() takes it out of this list through remove(),
        // so the list shrinks. The guard stops the loop after about a thousand rounds if it does
        // not.
        while (children.size != 0) {
            val child = children[0]
            child.dispose()
            guard--
            if (guard < 0) {
                logError("infinite loop in LandscapePart")
                break
            }
        }
        children = ArrayList()
    }

    open fun reflectParallax() {
        doReflectParallax()
    }

    protected open fun doReflectParallax() {
        // x is the recorded x plus the offset for the inherited parallax distance. y uses
        // yParallaxDistance instead when that is set.
        val dob = dob ?: return
        val dpd = requestDobParallaxDistance()
        var parallaxOffset = view.getParallaxOffsetFor(dpd)
        val il = initialLocation
        if (il != null) {
            dob.x = il.x + parallaxOffset.x
            if (!yParallaxDistance.isNaN()) {
                parallaxOffset = view.getParallaxOffsetFor(yParallaxDistance)
            }
            dob.y = il.y + parallaxOffset.y
            val baseY = parallaxOffset.y
            // The y scale follows how far the near distance moves against the base y. For example,
            // initialHeight 100, base offset 5 and near offset 25 give h = 120 and scaleY 1.2.
            if (!nearParallaxDistance.isNaN()) {
                parallaxOffset = view.getParallaxOffsetFor(nearParallaxDistance)
                val h = parallaxOffset.y - baseY + this.initialHeight
                dob.setScaleY(h / this.initialHeight)
            }
        } else {
            // With no recorded location, the offset is used as an absolute position.
            dob.x = parallaxOffset.x
            dob.y = parallaxOffset.y
        }
    }


    /**
     * Height of the dob in px when it was attached.
     */
    private var initialHeight = 0f

    /**
     * Returns null, this part's own task, or a composite of that task and every child's task, so
     * the caller runs the whole subtree as one task.
     */
    fun requestCompositePreloadTask(): Task2? {
        var task: Task2? = preloadTask
        // A load started anew leaves out a preload that has finished, but runs again one that
        // failed or was cancelled if it can be retried (it is started before the load takes it in).
        if (task != null && task.isFinished) {
            if (task.isSuccess || !task.userCanRetryAfterError) {
                task = null
            } else {
                task.isRestartAllowed = true
                task.onFinishSignal.addOnceListener(PreloadTaskListener(task, this))
                task.start()
            }
        }
        // The composite is created only when the first child returns a task. This part's own task
        // is added to it first.
        var myCompositeTask: CompositeTask? = null
        for (i in 0 until children.size) {
            val child = children[i]
            val childTask = child.requestCompositePreloadTask()
            if (childTask != null) {
                var ct = myCompositeTask
                if (ct == null) {
                    ct = CompositeTask()
                    ct.setName("LandscapePart.requestCompositePreloadTask(), c, LandscapePart=" + this)
                    if (task != null) {
                        ct.add(task)
                    }
                    task = ct
                    myCompositeTask = ct
                }
                ct.add(childTask)
            }
        }
        // Timeout wrapping applies only when a timeout is set and there is something to wait for.
        // Each child may wrap its own task too.
        if (preloadTaskTimeoutMs != -1L && task != null) {
            return WrapperTask(preloadTaskTimeoutMs, task)
        }
        return task
    }

    /**
     * Gives the part's own parallaxDistance, or else that of its nearest ancestor. For example,
     * NaN on the part and its parent but 300 on the grandparent gives 300. The result is cached
     * even when NaN.
     */
    protected fun requestDobParallaxDistance(): Float {
        if (isDobParallaxDistanceValid) {
            return this.dobParallaxDistance
        }
        val rootPart = landscape.root
        // The root answers NaN and caches nothing.
        if (this == rootPart) {
            return Float.NaN
        }
        var part = this
        var result = parallaxDistance
        // The walk ends at the root, whose value is used as it stands; a chain without the root
        // would fail on a null parent.
        while (result.isNaN() && part !== rootPart) {
            part = checkNotNull(part.parent)
            result = part.parallaxDistance
        }
        this.dobParallaxDistance = result
        this.isDobParallaxDistanceValid = true
        return result
    }

    fun setContainer(ob: DisplayObjectContainer) {
        val customContainer = customContainer
        if (customContainer == ob) {
            return
        }
        // Replacing an existing custom container first detaches children and content from it.
        // Setting the first one does not.
        if (customContainer != null) {
            detachChildren()
            doContentDetach()
        }
        this.customContainer = ob
        // New content is attached only while attached, and only when the new container already has
        // children.
        if (isAttached && ob.getChildren().size != 0) {
            doContentAttach()
            attachChildren()
        }
    }

    protected open fun doContentAttach() {
        //override me
    }

    protected open fun doContentDetach() {
        //override me
    }

    open fun setPlay(play: Boolean) {
        // This part always gets doPlay(); detached children and their subtrees do not.
        doPlay(play)
        for (part in children) {
            if (!part.isAttached) continue
            part.setPlay(play)
        }
    }

    fun setPseudoZ(value: Float) {
        pseudoZ = value
        // While detached, the value is only stored; attach() converts it. For example, pseudoZ 600
        // at 20 pixels per meter gives distance 30.
        if (!isAttached) return
        val pixelsPerMeter = view.projector.pixelsPerMeter
        if (pixelsPerMeter.isNaN()) {
            throw IllegalStateException("LandscapePart.set-pseudoZ(), pixelsPerMeter is null, " + "path=" + path)
        }
        distance = pseudoZ / pixelsPerMeter
    }

    /**
     * Passes the event to this part and then to its children until one of them processes it.
     */
    fun specialEvent(event: String): Boolean {
        if (doSpecialEvent(event)) return true
        for (part in children) {
            if (part.specialEvent(event)) return true
        }
        return false
    }

    fun start() {
        if (isStarted) {
            logError("LandscapePart.start(), second time call")
            return
        }
        startShallow()
        // Unlike attach(), this runs doContentAttach() before attachShallow(), does not check
        // isPreloaded, and leaves the children to attach through their own start().
        if (checkNotNull(parent).isAttached) {
            if (isVisible) {
                doContentAttach()
                attachShallow()
            } else hideStageDob()
        }

        for (child in children) {
            if (!child.isStarted) {
                child.start()
            }
        }

        // doAfterAttach() runs whenever the parent is attached, even when this part is hidden and
        // was not attached.
        if (checkNotNull(parent).isAttached) {
            doAfterAttach()
        }
    }

    override fun toString(): String {
        return if (name != null) {
            super.toString() + ", name=" + name
        } else super.toString()
    }

    fun add(index: Int, child: LandscapePart) {
        val prevParent = child.parent
        // Leaving the old parent detaches the child first, if it was attached.
        if (prevParent != null) {
            prevParent.remove(child)
        }
        // Index -1 appends; any other index is passed to ArrayList.add and must be within 0..size.
        if (index != -1) {
            children.add(index, child)
        } else {
            children.add(child)
        }
        child.parent = this
        // The child catches up with the parent's state in order: init, then start, then attach.
        // start() may already attach it, in which case the last check skips attach().
        if (isInitialized && !child.isInitialized) {
            child.init()
        }
        if (isStarted && !child.isStarted) {
            child.start()
        }
        if (isAttached && !child.isAttached && child.isPreloaded) {
            child.attach()
        }
    }

    protected fun setDistanceColorTransform(ob: DisplayObject?, f1: Float) {
        // A null object is reported and skipped instead of thrown.
        if (ob == null) {
            CrashReporter.recordException(IllegalArgumentException("ob is null"))
            return
        }

        setDistanceColorTransform(ob, f1, "ground")
    }

    protected fun setDistanceColorTransform(ob: DisplayObject, f1: Float, kind: String) {
        val matrix = ob.requestColorTransform()
        // The context fills the object's colour matrix for the given factor and kind, and the
        // object then applies it.
        context.computeColorTransform(matrix, f1, kind)
        ob.applyColorTransform()
    }

    fun requireDob(): DisplayObject {
        return checkNotNull(dob)
    }

    fun requireParent(): LandscapePart {
        return checkNotNull(parent)
    }

    companion object {
        /**
         * Anchor value that inserts a created object at index 0 of its container.
         */
        const val ANCHOR_FIRST = "#first"
        /**
         * Name given to an original object after doAttachDob() wraps it in a new container.
         */
        const val WRAPPED_CONTENT_NAME = "content"

        /**
         * Clears the cached parent-derived parallax distance for this part and for every child
         * that inherits it. A child with its own parallaxDistance keeps its cache, because its
         * value does not depend on the ancestor. A child whose cache is already invalid is still
         * walked, because its descendants may hold a cached value.
         */
        private fun resetDobParallaxRecursive(n: LandscapePart) {
            n.dobParallaxDistance = Float.NaN
            n.isDobParallaxDistanceValid = false
            val children = n.children
            val n = children.size

            for (i in 0 until n) {
                val child = children[i]
                if (child.parallaxDistance.isNaN()) {
                    resetDobParallaxRecursive(child)
                }
            }
        }
    }


}
