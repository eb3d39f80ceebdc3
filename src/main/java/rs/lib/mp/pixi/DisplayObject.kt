package rs.lib.mp.pixi

import core.PlatformMain
import app.core2.PropertyWrapper
import app.core2.logError
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.event.EventSignal
import rs.lib.mp.thread.ThreadController

/**
 * The base class for all objects that can be rendered on the screen.
 */
open class DisplayObject {

    private var isWorldVisibleBacking: Boolean = true
    @JvmField
    protected var isColorTransformInvalid = false
    open var pseudoZ: Float = Float.NaN
    @JvmField
    protected var isRenderable: Boolean = false
    @JvmField
    protected var isUpdateEnabled: Boolean = false
    @JvmField
    protected var isWorldVisibleInvalid = true
    @JvmField
    var name: String? = null
    @JvmField
    protected var isWorldClipRectInvalid = true
    @JvmField
    protected val _worldTransform = MatrixUtils.createIdentity3()
    @JvmField
    protected var isWorldTransformInvalid = true
    private var _worldAlpha: Float = 1f
    @JvmField
    protected var isWorldAlphaInvalid = true
    private var _onAddedToStage: EventSignal<Any>? = null
    private var _onRemovedFromStage: EventSignal<Any>? = null
    private var _onAdded: EventSignal<Any>? = null
    private var _onRemoved: EventSignal<Any>? = null
    private val myWorldClipRect = Rectangle(0f, 0f, 0f, 0f)
    var myClipRect: Rectangle? = null
    var hitRect: Rectangle? = null
    private var isHitFlag: Boolean = false
    open var compositeColorTransform: FloatArray? = null
        protected set
    @JvmField
    protected var _colorTransform: FloatArray? = null
    private var _onMotion: EventSignal<DisplayEvent>? = null
    private var _onWorldTransformChange: EventSignal<Any>? = null

    /**
     * Use it for any custom user data. Do not use it directly in this library.
     */
    @JvmField
    var data: Any? = null

    /**
     * Mask of this object, optional
     */
    @JvmField
    var mask: DisplayObject? = null

    /**
     * interactivity distance, optional
     */
    @JvmField
    var distance = Float.NaN

    /**
     * hand cursor on mouse move over
     */
    @JvmField
    var buttonMode = false

    open fun hitTest(x: Float, y: Float): Boolean {
        return hitRect?.contains(x, y) ?: false
    }

    /**
     * Fails construction if no event loop exists; stageRoot and updateTransform check that they
     * run on this thread.
     */
    val threadController: ThreadController = checkNotNull(PlatformMain.getEventLoop())

    val xWrapper: PropertyWrapper<Float> = object : PropertyWrapper<Float>() {
        override fun get(): Float {
            return this@DisplayObject.x
        }

        override fun set(value: Float) {
            this@DisplayObject.x = value
        }
    }

    val yWrapper: PropertyWrapper<Float> = object : PropertyWrapper<Float>() {
        override fun get(): Float {
            return this@DisplayObject.y
        }

        override fun set(value: Float) {
            this@DisplayObject.y = value
        }
    }

    val alphaWrapper: PropertyWrapper<Float> = object : PropertyWrapper<Float>() {
        override fun get(): Float {
            return this@DisplayObject.alpha
        }

        override fun set(value: Float) {
            this@DisplayObject.alpha = value
        }
    }

    private var pivotXValue = 0f
    var pivotX: Float
        get() {
            return pivotXValue
        }
        set(value) {
            if (Math.abs(value - pivotXValue) < EPS) return
            pivotXValue = value
            invalidateWorldTransform()
        }

    private var pivotYValue = 0f

    var pivotY: Float
        get() {
            return pivotYValue
        }
        set(value) {
            if (Math.abs(value - pivotYValue) < EPS) return
            pivotYValue = value
            invalidateWorldTransform()
        }

    private var scaleXValue = 1f

    open var scaleX: Float
        get() = scaleXValue
        set(value) {
            if (Math.abs(value - scaleXValue) < EPS) return
            scaleXValue = value
            invalidateWorldTransform()
        }

    private var scaleYValue = 1f

    open var scaleY: Float
        get() = scaleYValue
        set(value) {
            if (Math.abs(value - scaleYValue) < EPS) return
            scaleYValue = value
            invalidateWorldTransform()
        }


    private var rotationValue = 0f

    var rotation: Float
        get() = rotationValue
        set(value) {
            if (Math.abs(value - rotationValue) < EPS) return
            rotationValue = value
            invalidateWorldTransform()
        }

    /**
     * Reading scale returns scaleX only; setting it writes both axes.
     */
    open var scale: Float
        get() = scaleX
        set(value) {
            scaleX = value
            scaleY = value
        }

    var toIgnoreParentWorldTransform = false

    private var stageRootValue: PixiStage? = null
    open var stageRoot: PixiStage?
        get() = stageRootValue
        set(value) {
            threadController.verifyThread()
            // Setting the same root again does nothing, so the added and removed hooks each fire
            // only once per change.
            if (stageRoot === value) return
            if (value != null) {
                stageRootValue = value
                stage = value
                // The flag is true only while the added hooks and listeners run, so subclasses can
                // tell a stage addition apart from other calls.
                isAddingToStage = true
                doStageAdded()
                _onAddedToStage?.dispatch(null)
                isAddingToStage = false
            } else {
                // On removal the listeners and doStageRemoved run while stage is still set, so
                // they can still read it; it is cleared only afterwards.
                _onRemovedFromStage?.dispatch(null)
                doStageRemoved()
                stageRootValue = null
                stage = null
            }
        }

    protected open fun doStageAdded() {

    }

    protected open fun doStageRemoved() {

    }

    @JvmField
    var parent: DisplayObjectContainer? = null

    open var alpha: Float = 1f
        set(value) {
            // NaN is logged but still stored, since a comparison with NaN never passes the epsilon
            // check.
            if (value.isNaN()) logError("NaN alpha")
            if (Math.abs(value - field) < EPS) return
            field = value
            invalidateWorldAlpha()
        }

    private var xValue: Float = 0f

    open var x: Float
        get() {
            return xValue
        }
        set(value) {
            // Changes smaller than EPS are ignored so that reassigning the same value does not
            // invalidate the world transform.
            if (Math.abs(value - x) < EPS) return
            xValue = value
            invalidateWorldTransform()
        }

    private var yValue: Float = 0f

    open var y: Float
        get() {
            return yValue
        }
        set(value) {
            if (Math.abs(value - y) < EPS) return
            yValue = value
            invalidateWorldTransform()
        }

    private var isVisibleValue: Boolean = true
    open var isVisible: Boolean
        get() {
            return isVisibleValue
        }
        set(value) {
            if (isVisible == value) return
            isVisibleValue = value
            invalidateWorldVisible()
        }

    private var isDisposedValue: Boolean = false
    open var isDisposed: Boolean
        get() {
            return isDisposedValue
        }
        protected set(value) {
            isDisposedValue = value
        }

    open fun dispose() {
        if (isDisposed) {
            logError("DisplayObject() Attempt to dispose for the second time, name=${name}")
            return
        }
        // The flag is set before removal from the parent and doDispose, so a re-entrant dispose
        // during those steps is rejected.
        isDisposed = true
        parent?.removeChild(this)
        doDispose()
    }

    protected open fun doDispose() {

    }

    open fun updateTransform() {
        threadController.verifyThread()
        if (isUpdateEnabled) {
            doUpdateTransform()
        }
    }

    protected open fun doUpdateTransform() {

    }

    private var stageValue: PixiStage? = null

    /**
     * stage is the stage that the DisplayObject is added to. This property is only set if the DisplayObject is added to a stage, either directly or through a chain of DisplayObjectContainers.
     * When the DisplayObject is not added to the stage, the stage property is null.
     */
    var stage: PixiStage?
        get() {
            return stageValue
        }
        set(value) {
            stageValue = value
        }

    /**
     * Only this object is marked; the force argument is not used here, and subclasses are expected
     * to spread the change to children.
     */
    open fun invalidateWorldTransform(force: Boolean) {
        isWorldTransformInvalid = true
        isWorldClipRectInvalid = true
    }

    open fun invalidateWorldVisible() {
        isWorldVisibleInvalid = true
    }

    open fun invalidateWorldAlpha() {
        isWorldAlphaInvalid = true
    }

    open fun invalidateWorldClipRect() {
        isWorldClipRectInvalid = true
    }

    private fun updateWorldClipRect() {
        if (!isWorldClipRectInvalid) return

        val p = parent
        val clip = myClipRect

        // Without a parent the previous rect is kept unchanged, but the flag is still cleared
        // below.
        if (p != null) {
            val pClip = p.worldClipRect

            // A parent clip of zero area means no clipping, so only this object's own clip (if
            // any) applies; intersecting two disjoint rects gives a negative width or height,
            // which is stored as is.
            if (pClip.area > 0f && !toIgnoreParentWorldTransform) {
                if (clip == null) {
                    myWorldClipRect.x = pClip.x
                    myWorldClipRect.y = pClip.y
                    myWorldClipRect.width = pClip.width
                    myWorldClipRect.height = pClip.height
                } else {
                    // rectLocalToGlobal uses the shared temp points and the current world
                    // transform, so this call must not run while those points are in use.
                    rectLocalToGlobal(clip, myWorldClipRect)
                    val x1 = Math.max(pClip.x, myWorldClipRect.x)
                    val y1 = Math.max(pClip.y, myWorldClipRect.y)
                    val x2 = Math.min(pClip.x + pClip.width, myWorldClipRect.x + myWorldClipRect.width)
                    val y2 = Math.min(pClip.y + pClip.height, myWorldClipRect.y + myWorldClipRect.height)
                    myWorldClipRect.x = x1
                    myWorldClipRect.y = y1
                    myWorldClipRect.width = x2 - x1
                    myWorldClipRect.height = y2 - y1
                }
            } else if (clip != null) {
                rectLocalToGlobal(clip, myWorldClipRect)
            } else {
                myWorldClipRect.x = 0f
                myWorldClipRect.y = 0f
                myWorldClipRect.width = 0f
                myWorldClipRect.height = 0f
            }
        }

        isWorldClipRectInvalid = false
    }

    open fun invalidateColorTransform() {
        isColorTransformInvalid = true
    }

    private fun invalidateWorldTransform() {
        invalidateWorldTransform(false)
    }

    protected fun updateWorldAlpha() {
        if (!isWorldAlphaInvalid) return

        val p = parent

        if (p != null) {
            _worldAlpha = alpha * p.worldAlpha
        } else {
            _worldAlpha = alpha
        }

        isWorldAlphaInvalid = false
    }

    /**
     * Reads world transformation matrix. The matrix is aligned to left and top of the object, i.e. it is not anyhow aligned to pivotX, pivotY.
     * @return array of 9 values
     */
    val worldTransform: FloatArray
        get() {
            if (isWorldTransformInvalid) {
                updateWorldTransform()
            }
            return _worldTransform
        }

    /**
     * Recomputes the world matrix from the parent's matrix; reading the parent's worldTransform
     * recursively refreshes the whole ancestor chain.
     */
    protected open fun updateWorldTransform() {
        val p = parent
        // Without a parent the world matrix is the identity, so x, y, scale and rotation of a root
        // object have no effect here, and onWorldTransformChange is not dispatched on this path.
        if (p == null) {
            _worldTransform[0] = 1f
            _worldTransform[1] = 0f
            _worldTransform[2] = 0f

            _worldTransform[3] = 0f
            _worldTransform[4] = 1f
            _worldTransform[5] = 0f

            _worldTransform[6] = 0f
            _worldTransform[7] = 0f
            _worldTransform[8] = 1f
            return
        }
        val pwt = checkNotNull(p).worldTransform
        var a: Float = pwt[0]
        var b: Float = pwt[1]
        var c: Float = pwt[2]
        var d: Float = pwt[3]
        var e: Float = pwt[4]
        var f: Float = pwt[5]

        // The parent matrix is still read above (which may update it), but its values are replaced
        // by identity so only the local transform applies.
        if (toIgnoreParentWorldTransform) {
            a = 1f
            b = 0f
            c = 0f
            d = 0f
            e = 1f
            f = 0f
        }

        var sina = 0f
        var cosa = 1f

        val customTransform = customTransform

        var ta: Float
        var tb: Float
        var td: Float
        var te: Float
        var tx: Float
        var ty: Float

        // A custom transform replaces x, y, scale, rotation and pivot entirely; its six values are
        // read row by row as a, b, tx, d, e, ty.
        if (customTransform != null) {
            ta = customTransform[0]
            tb = customTransform[1]
            tx = customTransform[2]
            td = customTransform[3]
            te = customTransform[4]
            ty = customTransform[5]

        } else {
            // An exact zero skips the trigonometry; any nonzero rotation is taken in radians.
            if (rotation != 0f) {
                sina = Math.sin(rotation.toDouble()).toFloat()
                cosa = Math.cos(rotation.toDouble()).toFloat()
            }
            ta = scaleX * cosa
            tb = -sina * scaleY
            // Translation is chosen so that the pivot point maps to (x, y): e.g. scale 2, no
            // rotation, pivot (5, 0), x 100 gives tx 90, and local 5 lands at 100.
            tx = x - ta * pivotX - tb * pivotY

            td = sina * scaleX
            te = cosa * scaleY
            ty = y - te * pivotY - td * pivotX

        }

        // Multiplies the parent 2x3 matrix by the local one; rows 6..8 are left untouched, so they
        // keep whatever the identity set at creation.
        _worldTransform[0] = a * ta + b * td
        _worldTransform[1] = a * tb + b * te
        _worldTransform[2] = a * tx + b * ty + c

        _worldTransform[3] = ta * d + td * e
        _worldTransform[4] = tb * d + te * e
        _worldTransform[5] = tx * d + ty * e + f

        isWorldTransformInvalid = false
        _onWorldTransformChange?.dispatch(null)
    }

    /**
     * True visibility in the on-screen "world", i.e. not only the local property, but also the visibility of all parents up the chain. Beware, this is not used for updating logic, see isVisible for this.
     */
    fun isWorldVisible(): Boolean {
        if (isWorldVisibleInvalid) {
            updateWorldVisible()
        }
        return isWorldVisibleBacking
    }

    protected fun updateWorldVisible() {
        if (!isWorldVisibleInvalid) return

        val p = parent
        if (p != null) {
            isWorldVisibleBacking = isVisible && p.isWorldVisible()
        } else {
            isWorldVisibleBacking = isVisible
        }

        isWorldVisibleInvalid = false
    }

    open fun updateColorTransform() {

    }

    /**
     * Converts the x and y properties from the display object's own coordinates to coordinates of world.
     * @param source The point or points to be transformed.
     * @param result The Point object to which to write result values. If not provided, new point object will be created and returned.
     * @return The Point object filled with the transformed coordinates values.
     */
    @JvmOverloads
    fun localToGlobal(source: Point3, result: Point3? = null): Point3 {
        val point = result ?: Point3(0f, 0f)
        val pwt = worldTransform
        val a = pwt[0]
        val b = pwt[3]
        val c = pwt[1]
        val d = pwt[4]
        val tx = pwt[2]
        val ty = pwt[5]
        // read the source first, result may be the same object
        val sx = source.x
        val sy = source.y
        point.x = a * sx + c * sy + tx
        point.y = b * sx + d * sy + ty
        return point
    }

    /**
     * Converts the x and y properties from world coordinates to the display object's own coordinates.
     * @param source The point or points to be transformed.
     * @param result The Point object to which to write result values. If not provided, new point object will be created and returned.
     * @return The Point object filled with the transformed coordinates values.
     */
    @JvmOverloads
    fun globalToLocal(source: Point3, result: Point3? = null): Point3 {
        val point = result ?: Point3(0f, 0f)
        val pwt = worldTransform
        val a = pwt[0]
        val b = pwt[3]
        val c = pwt[1]
        val d = pwt[4]
        val tx = pwt[2]
        val ty = pwt[5]
        // Solves the 2x2 system for y first by eliminating x; this divides by a, so a transform
        // whose a is zero (for example a rotation of 90 degrees) gives Infinity or NaN. Example:
        // with scale 2 and translation (10, 0), source (30, 4) gives y 2, then x 10.
        val y = (source.y - b / a * source.x + b / a * tx - ty) / (d - b * c / a)
        point.y = y
        point.x = (source.x - c * point.y - tx) / a
        return point
    }

    /**
     * The difference of transformed x properties from the display object's own coordinates to world
     * coordinates. This method takes scaling into account, which is helpful for "distances" and "sizes",
     * however does not take rotation and skew into account.
     * @param dx the value to transform
     * @return The distance
     */
    fun distanceLocalToGlobal(dx: Float): Float {
        val source = ourTempPoint1
        source.x = 0f
        source.y = 0f
        val source2 = ourTempPoint2
        source2.x = dx
        source2.y = 0f

        val p1 = localToGlobal(source, source)
        return localToGlobal(source2, source2).x - p1.x
    }

    /**
     * The difference of transformed x properties from world coordinates of this object to the display object's own coordinates. This method takes
     * scaling into account, which is helpful for "distances" and "sizes", however does not take rotation and
     * skew into account.
     * @param dx the value to transform

     * @return The distance
     */
    fun distanceGlobalToLocal(dx: Float): Float {
        val source = ourTempPoint1
        source.x = 0f
        source.y = 0f
        val source2 = ourTempPoint2
        source2.x = dx
        source2.y = 0f
        val pwt = worldTransform
        val a = pwt[0]
        val b = pwt[3]
        val c = pwt[1]
        val d = pwt[4]
        val tx = pwt[2]
        val ty = pwt[5]

        // Same solve as globalToLocal, applied to both endpoints; a zero a or a singular transform
        // yields Infinity or NaN. Because the translation cancels in the difference, only the
        // linear part matters: with a scale of 2 and no rotation, dx 10 gives 5.
        var y = (source.y - b / a * source.x + b / a * tx - ty) / (d - b * c / a)
        source.y = y
        source.x = (source.x - c * source.y - tx) / a

        y = (source2.y - b / a * source2.x + b / a * tx - ty) / (d - b * c / a)
        source2.y = y
        source2.x = (source2.x - c * source2.y - tx) / a
        return source2.x - source.x
    }

    /**
     * Converts the x, y, width and height properties from the display object's own coordinates to coordinates of world.
     * Note that the returned rectangle might be slightly larger then necessary, because it encloses a transformed rectangle
     * which is slightly rotated etc.
     * @param src source rectangle
     * @param target The target rectangle, may be null
     * @return The provided target rectangle, or a new one
     */
    fun rectLocalToGlobal(src: Rectangle, target: Rectangle? = null): Rectangle {
        val tp1 = ourTempPoint1
        tp1.x = src.x
        tp1.y = src.y

        val tp2 = ourTempPoint2
        tp2.x = src.x + src.width
        tp2.y = src.y + src.height

        // Only two opposite corners are mapped, so under rotation the result does not enclose the
        // other two corners.
        val p1 = localToGlobal(tp1, tp1)
        val p2 = localToGlobal(tp2, tp2)

        var x1: Float = p1.x
        var x2: Float = p2.x

        var y1: Float = p1.y
        var y2: Float = p2.y

        // Corners are swapped so that width and height are never negative, even under a mirroring
        // scale.
        if (x2 < x1) {
            val tmp = x2
            x2 = x1
            x1 = tmp
        }
        if (y2 < y1) {
            val tmp = y2
            y2 = y1
            y1 = tmp
        }

        val t = target ?: Rectangle(x1, y1, x2 - x1, y2 - y1)

        t.x = x1
        t.y = y1
        t.width = x2 - x1
        t.height = y2 - y1

        return t
    }

    /**
     * Converts the x, y, width and height properties from world coordinates to the display object's own coordinates.
     * Note that the returned rectangle might be slightly larger then necessary, because it encloses a transformed rectangle
     * which is slightly rotated etc.
     * @param src source rectangle in world (global) coordinates
     * @param target The target rectangle, may be null
     * @return The provided target rectangle, or a new one
     */
    fun rectGlobalToLocal(src: Rectangle, target: Rectangle? = null): Rectangle {
        // Unlike rectLocalToGlobal the corners are not reordered, so a mirroring scale gives a
        // negative width or height.
        val tp1 = Point3(src.x, src.y)
        val tp2 = Point3(src.x + src.width, src.y + src.height)

        val v1 = globalToLocal(tp1, tp1)
        val v2 = globalToLocal(tp2, tp2)

        val t = target ?: Rectangle(v1.x, v1.y, v2.x - v1.x, v2.y - v1.y)
        t.x = v1.x
        t.y = v1.y
        t.width = v2.x - v1.x
        t.height = v2.y - v1.y

        return t
    }

    /**
     * Sets the cached value without clearing the invalid flag, so a later isWorldVisible may
     * recompute and overwrite it.
     */
    fun setWorldVisible(value: Boolean) {
        isWorldVisibleBacking = value
    }

    val worldAlpha: Float
        get() {
            if (isWorldAlphaInvalid) {
                updateWorldAlpha()
            }
            return _worldAlpha
        }

    val worldClipRect: Rectangle
        get() {
            if (isWorldClipRectInvalid) {
                updateWorldClipRect()
            }
            return myWorldClipRect
        }

    /**
     * use it for instant visual feedback in your UI. For example, the color can be changed to red when user hovers mouse over the object.
     * */
    open var color: Int = 0
        set(value) {
            if (field == value) return
            field = value
            val m = requestColorTransform()

            // Indexes 0..3 multiply and 4..7 offset, as multColor shows; here the color channels
            // are zeroed and replaced by the given RGB offset, with alpha kept.
            m[0] = 0f
            m[1] = 0f
            m[2] = 0f
            m[3] = 1f

            // Example: 0xff8000 gives offsets 1.0, about 0.502 and 0.
            m[4] = ((value shr 16) and 0xff) / 255f
            m[5] = ((value shr 8) and 0xff) / 255f
            m[6] = (value and 0xff) / 255f
            m[7] = 0f
            updateColorTransform()
        }

    fun setColorLight(light: Int) {
        val trf: FloatArray = requestColorTransform()
        ColorMatrixUtil.setOffsetFromInt(trf, light)
        updateColorTransform()
    }

    open val colorTransform: FloatArray?
        get() = _colorTransform


    /**
     * Copies the given transform into the color transform of this object, null removes the color transform.
     * */
    fun setColorTransform(transform: FloatArray?) {
        if (transform == null) {
            _colorTransform = null
        } else {
            // The array is allocated once and then reused, so callers may keep changing their own
            // array afterwards without affecting this object.
            if (_colorTransform == null) {
                _colorTransform = ColorMatrixUtil.identityMatrix()
            }
            ColorMatrixUtil.copyMatrix(transform, _colorTransform)
        }
        updateColorTransform()
    }

    fun applyColorTransform() {
        updateColorTransform()
    }

    /**
     * use it for instant visual feedback in your UI. For example, the color can be changed to red when user hovers mouse over the object.
     * */
    open var multColor: Int = 0xffffff
        set(value) {
            if (field == value) return
            field = value
            val m = requestColorTransform()

            // Example: 0x808080 multiplies each channel by about 0.502 and clears any offset left
            // by color.
            m[0] = ((value shr 16) and 0xff) / 255f
            m[1] = ((value shr 8) and 0xff) / 255f
            m[2] = (value and 0xff) / 255f
            m[3] = 1f

            m[4] = 0f
            m[5] = 0f
            m[6] = 0f
            m[7] = 0f
            updateColorTransform()
        }

    fun setClipRect(clipRect: Rectangle?) {
        myClipRect = clipRect
        invalidateWorldClipRect()
    }

    var customTransform: FloatArray? = null
        set(value) {
            field = value

            customTransformUpdated()
        }

    private var isAddingToStageValue: Boolean = false
    protected var isAddingToStage: Boolean
    get() {
        return isAddingToStageValue
    }
    set(v)  {
            isAddingToStageValue=v
    }



    var isInteractive: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            doSetInteractive(value)
        }

    protected open fun doSetInteractive(value: Boolean) {
    }

    fun afterAdded() {
        doAdded()
        _onAdded?.dispatch(null)
    }

    protected open fun doAdded() {

    }

    fun afterRemoved() {
        doRemoved()
        _onRemoved?.dispatch(null)
    }

    protected open fun doRemoved() {

    }

    open fun dragged() {

    }

    val onAddedToStage: EventSignal<Any>
        get() {
            // Signals are created lazily; dispatch sites use the backing field, so no event is
            // sent while nobody has asked for the signal.
            var v = _onAddedToStage
            if (v == null) {
                v = EventSignal<Any>()
                _onAddedToStage = v
            }
            return v
        }


    val onRemovedFromStage: EventSignal<Any>
        get() {
            var v = _onRemovedFromStage
            if (v == null) {
                v = EventSignal<Any>()
                _onRemovedFromStage = v
            }
            return v
        }

    val onAdded: EventSignal<Any>
        get() {
            var v = _onAdded
            if (v == null) {
                v = EventSignal<Any>()
                _onAdded = v
            }
            return v
        }

    val onRemoved: EventSignal<*>
        get() {
            var v = _onRemoved
            if (v == null) {
                v = EventSignal<Any>()
                _onRemoved = v
            }
            return v
        }

    val onMotion: EventSignal<DisplayEvent>
        get() {
            var v = _onMotion
            if (v == null) {
                v = EventSignal<DisplayEvent>()
                _onMotion = v

            }
            return v

        }

    fun motion(event: DisplayEvent) {
        doMotion(event)
        _onMotion?.dispatch(event)
    }

    protected open fun doMotion(event: DisplayEvent) {

    }

    val onWorldTransformChange: EventSignal<*>
        get() {
            var v = _onWorldTransformChange
            if (v == null) {
                v = EventSignal<Any>()
                _onWorldTransformChange = v
            }
            return v
        }

    companion object {

        /**
         * A difference smaller than this is considered to be zero
         */
        const val EPS = 0.00000001f
        private val ourTempPoint1 = Point3()
        private val ourTempPoint2 = Point3()
    }

    fun customTransformUpdated() {
        invalidateWorldTransform()
    }

    fun requestColorTransform(): FloatArray {
        if (_colorTransform == null) {
            _colorTransform = ColorMatrixUtil.identityMatrix()
        }
        return checkNotNull(_colorTransform)
    }

    var isHit:Boolean
    get() {
        return isHitFlag
    }
    set(v) {
        isHitFlag=v
    }

    open fun wantHitTest(): Boolean {
        return hitRect != null
    }

    fun requireParent(): DisplayObjectContainer {
        return checkNotNull(parent)
    }

    fun requireStage(): PixiStage {
        return checkNotNull(stage)
    }

    val isOnStage:Boolean
    get() {
        return stage != null
    }

}
