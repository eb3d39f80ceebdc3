/*
 * Holds an ordered list of child display objects and keeps their inherited state in step with the
 * tree. Adding or moving a child links its parent, marks its world alpha, clip rect, transform and
 * visibility for recomputing, and hands it the stage root; removing it unlinks both. Each
 * invalidate and update method walks down the list, so a change on this node reaches every
 * descendant. Colour transforms combine this node's matrix with the parent's composite, and the
 * result is cached in lastColorTransform for children to read. addChildAt, removeChild and
 * removeChildren first check the thread through threadController.
 */
package rs.lib.mp.pixi

import app.core2.logError
import rs.lib.mp.color.ColorMatrixUtil

open class DisplayObjectContainer() : rs.lib.mp.pixi.DisplayObject() {
    /**
     * MouseHelper searches this list from the end, so later children count as top-most for hits.
     */
    var children = java.util.ArrayList<rs.lib.mp.pixi.DisplayObject>()
    /**
     * What the compositeColorTransform getter returns: this node's own matrix, the parent's
     * composite, or the product held by super, as chosen in updateColorTransform.
     */
    private var lastColorTransform: FloatArray? = null
    private var isReported: Boolean = false

    init {
        isRenderable = false
    }

    protected open fun doBeforeChildrenDispose() {
    }

    protected open fun doAfterChildrenAdded() {
    }

    open fun addChild(child: rs.lib.mp.pixi.DisplayObject) {
        if (!this.isReported) {
            this.isReported = true
        }
        // A child has one parent, so it is first taken out of its old container's list.
        if (child.parent != null) {
            child.parent!!.removeChild(child)
        }
        child.parent = this
        child.invalidateWorldAlpha()
        child.invalidateWorldClipRect()
        child.invalidateWorldTransform(true)
        child.invalidateWorldVisible()
        // Runs after parent is set, so the child can read this container's composite through its
        // parent, though it is not yet in children.
        child.updateColorTransform()
        child.stageRoot = this.stage
        this.children.add(child)
        child.afterAdded()
    }

    override fun dispose() {
        if (this.isDisposed) {
            logError("DisplayObjectContainer() Attempt to dispose for the second time, name=" + this.name)
            return
        }
        this.doBeforeChildrenDispose()
        // Always disposes index 0, n times, so it relies on each child's dispose taking it out of
        // children; n is fixed before the loop starts.
        var i = 0
        val n = this.children.size
        while (i < n) {
            this.children.get(0).dispose()
            i += 1
        }
        super.dispose()
    }

    fun getChildAt(index: Int): rs.lib.mp.pixi.DisplayObject {
        return children[index]
    }

    fun getChildByName(name: String): rs.lib.mp.pixi.DisplayObject {
        val o = getChildByNameOrNull(name)
        // Throws IllegalStateException when no child has that name; with duplicate names, the
        // first in list order wins.
        return checkNotNull(o)
    }

    open fun addChildAt(child: rs.lib.mp.pixi.DisplayObject, index: Int) {
        this.threadController.checkThread()
        // -1 means append, and index may also equal size, which appends too.
        if (index < -1 || index > this.children.size) {
            throw IndexOutOfBoundsException()
        }
        // Moving within this container: removal shrinks the list by one, so with [a, b, c], moving
        // a to 2 takes the append branch and gives [b, c, a]. Parent, stage and world state stay
        // as they were, and afterAdded is not called again.
        if (child.parent == this) {
            this.children.remove(child)
            if (index == -1 || index == this.children.size) {
                this.children.add(child)
            } else {
                this.children.add(index, child)
            }
        } else {
            if (child.parent != null) {
                child.parent!!.removeChild(child)
            }
            if (index == -1 || index == this.children.size) {
                this.children.add(child)
            } else {
                this.children.add(index, child)
            }
            child.parent = this
            child.invalidateWorldAlpha()
            child.invalidateWorldClipRect()
            child.invalidateWorldTransform(true)
            child.invalidateWorldVisible()
            child.stageRoot = this.stageRoot
            child.afterAdded()
        }
    }

    /**
     * Children get the call before this container's own handler.
     */
    override fun dragged() {
        var i = 0
        val n = this.children.size
        while (i < n) {
            this.children.get(i).dragged()
            i += 1
        }
        super.dragged()
    }

    fun getChildByNameOrNull(name: String): rs.lib.mp.pixi.DisplayObject? {
        val index = this.getChildIndexByName(name)
        return if (index != -1) this.children.get(index) else null
    }

    fun getChildIndexByName(name: String): Int {
        var i = 0
        val n = this.children.size
        while (i < n) {
            val child: rs.lib.mp.pixi.DisplayObject = this.children.get(i)
            if (child.name == name) {
                return i
            }
            i += 1
        }
        return -1
    }

    /**
     * The getter recomputes when marked invalid. The array it returns is not a copy and may be
     * this node's colorTransform or the parent's composite, so writing into it changes those as
     * well.
     */
    override var compositeColorTransform: FloatArray?
        get() {
            if (this.isColorTransformInvalid) {
                this.updateColorTransform()
            }
            return this.lastColorTransform
        }
        protected set(compositeColorTransform) {
            super.compositeColorTransform = compositeColorTransform
            this.lastColorTransform = compositeColorTransform
        }

    /**
     * Unlike the world-state methods below, this has no early return, so every descendant is
     * marked on each call, children before this node.
     */
    override fun invalidateColorTransform() {
        var i = 0
        val n = this.children.size
        while (i < n) {
            this.children.get(i).invalidateColorTransform()
            i += 1
        }
        this.isColorTransformInvalid = true
    }

    override fun invalidateWorldAlpha() {
        // Returns early when already invalid, taking the subtree below as already marked; this
        // keeps repeated calls from walking the whole tree. The clip rect and visibility methods
        // follow the same rule.
        if (this.isWorldAlphaInvalid) {
            return
        }
        super.invalidateWorldAlpha()
        var i = 0
        val n = this.children.size
        while (i < n) {
            this.children.get(i).invalidateWorldAlpha()
            i += 1
        }
    }

    override fun invalidateWorldClipRect() {
        if (this.isWorldClipRectInvalid) {
            return
        }
        super.invalidateWorldClipRect()
        var i = 0
        val n = this.children.size
        while (i < n) {
            this.children.get(i).invalidateWorldClipRect()
            i += 1
        }
    }

    override fun invalidateWorldTransform(forced: Boolean) {
        // forced skips the early return, so the whole subtree is marked again even where this node
        // already was; addChild and addChildAt pass true.
        if (!forced && this.isWorldTransformInvalid) {
            return
        }
        super.invalidateWorldTransform(forced)
        var i = 0
        val n = this.children.size
        while (i < n) {
            this.children.get(i).invalidateWorldTransform(forced)
            i += 1
        }
    }

    override fun invalidateWorldVisible() {
        if (this.isWorldVisibleInvalid) {
            return
        }
        super.invalidateWorldVisible()
        var i = 0
        val n = this.children.size
        while (i < n) {
            this.children.get(i).invalidateWorldVisible()
            i += 1
        }
    }

    /**
     * Throws for an object that is not a child of this container. Clearing stageRoot on a
     * container child also clears it through that child's own subtree.
     */
    open fun removeChild(child: rs.lib.mp.pixi.DisplayObject) {
        this.threadController.checkThread()
        val index = this.children.indexOf(child)
        if (index == -1) {
            throw RuntimeException("child not found, child=" + child + ", this=" + this)
        }
        child.parent = null
        if (child.stageRoot != null) {
            child.stageRoot = null
        }
        this.children.removeAt(index)
        child.afterRemoved()
    }

    fun removeChildren() {
        this.threadController.checkThread()
        var i = 0
        val n = this.children.size
        while (i < n) {
            // Always takes index 0, because each removeChild shifts the rest down by one.
            val child: rs.lib.mp.pixi.DisplayObject = this.children.get(0)
            this.removeChild(child)
            i += 1
        }
    }

    override var stageRoot: PixiStage?
        get() = super.stageRoot
        set(stage) {
        super.stageRoot = stage
        var i = 0
        var n = this.children.size
        while (i < n) {
            val child: rs.lib.mp.pixi.DisplayObject = this.children.get(i)
            child.stageRoot = stage
            // a disposed child has left the list, so stay on the same index
            if (child.isDisposed) {
                i -= 1
                n -= 1
            }
            i += 1
        }
        // Runs only when joining a stage, and only after every child has the new root.
        if (stage != null) {
            this.doAfterChildrenAdded()
        }
    }

    override fun updateColorTransform() {
        val parentColorTransform: FloatArray?
        parentColorTransform = if (this.parent != null) {
            this.parent!!.compositeColorTransform
        } else {
            null
        }
        // Three cases. With no parent composite, the own matrix (which may be null) is used. With
        // no own matrix, the parent's array is shared. With both, they are multiplied into the
        // array held by super, which is created once as the identity.
        if (parentColorTransform == null) {
            this.lastColorTransform = this.colorTransform
        } else if (this.colorTransform == null) {
            this.lastColorTransform = parentColorTransform
        } else {
            if (super.compositeColorTransform == null) {
                this.compositeColorTransform = rs.lib.mp.color.ColorMatrixUtil.identityMatrix()
            }
            ColorMatrixUtil.multiplyMatrices(this.colorTransform, parentColorTransform, super.compositeColorTransform)
            this.lastColorTransform = super.compositeColorTransform
        }

        // Cleared before the children run, so any read of compositeColorTransform from here on
        // returns lastColorTransform without recomputing.
        this.isColorTransformInvalid = false
        var i = 0
        val n = this.children.size
        while (i < n) {
            this.children.get(i).applyColorTransform()
            i += 1
        }
    }

    /**
     * This node's transform is updated before its children's, which then follow in list order.
     */
    override fun updateTransform() {
        super.updateTransform()
        var i = 0
        val n = this.children.size
        while (i < n) {
            this.children.get(i).updateTransform()
            i += 1
        }
    }

}
