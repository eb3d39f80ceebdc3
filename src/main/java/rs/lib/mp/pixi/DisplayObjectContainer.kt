package rs.lib.mp.pixi

/**
 * A display object that holds children, drawn in list order (the last child on top).
 * Adding a child that already has a parent moves it here. A child added to a container on stage
 * gets the stage (and its stage-added hooks) at once, and loses it when removed.
 */
open class DisplayObjectContainer : DisplayObject() {

    val children: ArrayList<DisplayObject> = ArrayList()

    private var widthValue = 0f
    private var heightValue = 0f

    open var width: Float
        get() = widthValue
        set(value) {
            setSize(value, heightValue)
        }

    open var height: Float
        get() = heightValue
        set(value) {
            setSize(widthValue, value)
        }

    open fun setSize(width: Float, height: Float) {
        widthValue = width
        heightValue = height
    }

    val childCount: Int
        get() = children.size

    open fun addChild(child: DisplayObject) {
        addChildAt(child, children.size)
    }

    /**
     * index counts in this container after child has left its old parent; index == size appends.
     */
    open fun addChildAt(child: DisplayObject, index: Int) {
        require(child !== this) { "A container can not be added to itself" }
        child.parent?.removeChild(child)
        children.add(index, child)
        child.parent = this
        child.invalidateWorldTransform(true)
        child.invalidateWorldVisible()
        child.invalidateWorldAlpha()
        child.invalidateWorldClipRect()
        child.invalidateColorTransform()
        child.afterAdded()
        val s = stage
        if (s != null) child.stageRoot = s
    }

    open fun removeChild(child: DisplayObject) {
        val index = children.indexOf(child)
        require(index != -1) { "child is not found, name=${child.name}" }
        if (child.stage != null) child.stageRoot = null
        children.removeAt(index)
        child.parent = null
        child.invalidateWorldTransform(true)
        child.invalidateWorldVisible()
        child.invalidateWorldAlpha()
        child.invalidateWorldClipRect()
        child.afterRemoved()
    }

    fun removeChildAt(index: Int) {
        removeChild(children[index])
    }

    fun removeChildren() {
        while (children.isNotEmpty()) {
            removeChild(children[children.size - 1])
        }
    }

    fun getChildAt(index: Int): DisplayObject = children[index]

    fun getChildByNameOrNull(name: String): DisplayObject? {
        for (i in children.indices) {
            val child = children[i]
            if (child.name == name) return child
        }
        return null
    }

    fun getChildByName(name: String): DisplayObject {
        return getChildByNameOrNull(name) ?: throw IllegalStateException("child not found, name=$name, parent=${this.name}")
    }

    fun getChildIndexByName(name: String): Int {
        for (i in children.indices) {
            if (children[i].name == name) return i
        }
        return -1
    }

    fun contains(child: DisplayObject): Boolean = children.contains(child)

    /** The stage reaches this container first and its children after; removal goes the other way. */
    override var stageRoot: PixiStage?
        get() = super.stageRoot
        set(value) {
            if (value != null) {
                super.stageRoot = value
                for (i in children.indices) children[i].stageRoot = value
            } else {
                for (i in children.indices.reversed()) children[i].stageRoot = null
                super.stageRoot = null
            }
        }

    override fun dispose() {
        if (isDisposed) {
            super.dispose()
            return
        }
        // Children go first, so each one still finds this container as its parent.
        for (child in ArrayList(children)) {
            if (!child.isDisposed) child.dispose()
        }
        super.dispose()
    }

    override fun updateTransform() {
        super.updateTransform()
        for (i in children.indices) {
            val child = children[i]
            if (child.isVisible) child.updateTransform()
        }
    }

    override fun invalidateWorldTransform(force: Boolean) {
        super.invalidateWorldTransform(force)
        for (i in children.indices) children[i].invalidateWorldTransform(force)
    }

    override fun invalidateWorldVisible() {
        super.invalidateWorldVisible()
        for (i in children.indices) children[i].invalidateWorldVisible()
    }

    override fun invalidateWorldAlpha() {
        super.invalidateWorldAlpha()
        for (i in children.indices) children[i].invalidateWorldAlpha()
    }

    override fun invalidateWorldClipRect() {
        super.invalidateWorldClipRect()
        for (i in children.indices) children[i].invalidateWorldClipRect()
    }

    override fun invalidateColorTransform() {
        super.invalidateColorTransform()
        for (i in children.indices) children[i].invalidateColorTransform()
    }

    override fun updateColorTransform() {
        super.updateColorTransform()
        for (i in children.indices) children[i].updateColorTransform()
    }

    override fun dragged() {
        super.dragged()
        for (i in children.indices) children[i].dragged()
    }
}
