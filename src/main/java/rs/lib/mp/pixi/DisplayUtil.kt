/*
 * Static helpers for a display-object tree: attaching and detaching children, reading and setting
 * sizes, measuring, recoloring, cloning, path lookup and a text dump for debugging. The size
 * helpers test Group (or Sizable for reads) first and fall back to StageAware, so an object of
 * neither kind is left unchanged by a setter and reads as 0. Tree walks recurse through
 * DisplayObjectContainer children; measureBounds and setColorTransformRecursive skip invisible
 * children, while describe and cloneDisplayObject visit every child.
 */
package rs.lib.mp.pixi

import app.core2.logError
import layout.LayoutContainer

object DisplayUtil {
    @JvmStatic
    fun nestChildAt(parent: DisplayObjectContainer?, child: DisplayObject?, add: Boolean, index: Int = -1) {
        if (child == null) return
        if (parent == null) {
            logError("UiUtil.nest(), parent is null")
            return
        }
        if (add) {
            if (child.parent != null) return
            if (index == -1) {
                parent.addChild(child)
            } else {
                parent.addChildAt(child, index)
            }
        } else {
            if (child.parent == null) return
            parent.removeChild(child)
        }
    }

    @JvmStatic
    fun addOrRemoveChild(parent: DisplayObjectContainer?, child: DisplayObject?, add: Boolean, index: Int = -1) = nestChildAt(parent, child, add, index)

    @JvmStatic
    fun nestChild(parent: DisplayObjectContainer?, child: DisplayObject?, add: Boolean) {
        nestChildAt(parent, child, add, -1)
    }

    /**
     * Produces one line per object, with each level of children indented two more spaces than its
     * parent, so the whole subtree is dumped in child order.
     */
    fun describe(o: DisplayObject): String {
        return describeNode(o, "", 1f)
    }

    private fun describeNode(dob: DisplayObject, indent: String, depth: Float): String {
        var result = ""
        result += indent
        if (!dob.isVisible()) result += "[INVISIBLE]"
        var name: String? = dob.name
        val isMovieClip = dob is MovieClip
        if (isMovieClip) {
            result += "[MovieClip] "
        }
        // Objects without a name are labelled by their class simple name.
        if (name == null) name = dob::class.simpleName
        try {
            result += "$name, x=" + dob.getX() + ", y=" + dob.getY()
        } catch (t: RuntimeException) {
            logError("" + t + " o.x=" + dob.getX() + ", o.y=" + dob.getY() + ", name=" + name)
        }
        if (dob is TextureSprite) {
            result += ", width=" + dob.getWidth() + ", height=" + dob.getHeight()
        } else if (dob is Group) {
            result += ", width=" + dob.getWidth() + ", height=" + dob.getHeight()
        }
        if (dob.getPivotX() != 0f || dob.getPivotY() != 0f) {
            result += ", pivotX=" + dob.getPivotX() + ", pivotY=" + dob.getPivotY()
        }
        // NaN and zero rotations are left out; for example, a rotation of about 1.5708 prints an
        // angle of about 90.
        if (!java.lang.Float.isNaN(dob.getRotation()) && dob.getRotation() != 0f) {
            // Converts radians to degrees.
            result += ", angle=" + dob.getRotation() * 180 / kotlin.math.PI
        }
        if (!java.lang.Float.isNaN(dob.getPseudoZ())) {
            result += ", pseudoZ=" + dob.getPseudoZ()
        }
        if (dob is rs.lib.mp.gl.display.LayoutBox) {
            result += ", size: " + dob.getWidth() + ", " + dob.getHeight()
        }
        if (isMovieClip) {
            val mc = dob as MovieClip
            result += ", currentFrame=" + mc.frameIndex + ", numFrames=" + mc.getFrameCount()
        }
        if (dob.getAlpha() != 1f) {
            result += ", alpha=" + dob.getAlpha()
        }
        val scaleX = dob.getScaleX()
        val scaleY = dob.getScaleY()
        // Scale is written on its own line under the same indent, and only when it differs from 1
        // on either axis.
        if (scaleX != 1f || scaleY != 1f) {
            result += "\n" + indent + "scaleX=" + scaleX + ", scaleY=" + scaleY
        }
        result += "\n"
        if (dob is DisplayObjectContainer) {
            for (c in dob.getChildren()) {
                result += describeNode(c as DisplayObject, "$indent  ", depth + 1)
            }
        }
        return result
    }

    /**
     * Only Group and StageAware objects take a height; any other object is left unchanged, and
     * setWidthOf follows the same rule.
     */
    fun setHeightOf(dob: DisplayObject, height: Float) {
        if (dob is Group) {
            dob.setHeight(height)
        } else if (dob is StageAware) {
            dob.height = height
        }
    }

    fun setWidthOf(dob: DisplayObject, width: Float) {
        if (dob is Group) {
            dob.setWidth(width)
        } else if (dob is StageAware) {
            dob.width = width
        }
    }

    /**
     * The integer position and size are converted to floats; the size step follows the same type
     * rules as setSizeOf.
     */
    fun setPositionAndSize(dob: DisplayObject, x: Int, y: Int, width: Int, height: Int) {
        dob.setX(x.toFloat())
        dob.setY(y.toFloat())
        setSizeOf(dob, width.toFloat(), height.toFloat())
    }

    /**
     * A null object is ignored, and only Group and StageAware objects are resized.
     */
    fun setSizeOf(dob: DisplayObject?, w: Float, h: Float) {
        if (dob == null) return
        if (dob is Group) {
            dob.setSize(w, h)
        } else if (dob is StageAware) {
            dob.setSize(w, h)
        }
    }

    /**
     * Objects with a size of their own (groups, text fields, layout boxes) report it; every other
     * object counts as 0 here and in measureBounds.
     */
    fun getWidthOf(dob: DisplayObject): Float {
        if (dob is Sizable) {
            return dob.width
        } else if (dob is StageAware) {
            return dob.width
        }
        return 0f
    }

    fun getHeightOf(dob: DisplayObject): Float {
        if (dob is Sizable) {
            return dob.height
        } else if (dob is StageAware) {
            return dob.height
        }
        return 0f
    }

    fun validateLayout(dob: DisplayObject) {
        if (dob is LayoutContainer) dob.validate()
    }

    @JvmStatic
    fun measureBounds(dob: DisplayObject, outPoint: Point3) {
        outPoint.x = 0f
        outPoint.y = 0f
        accumulateBounds(dob, outPoint)
    }

    private fun accumulateBounds(dob: DisplayObject, outPoint: Point3) {
        // dob itself is always measured, even when invisible; visibility is checked only for
        // children.
        outPoint.x = outPoint.x.coerceAtLeast(getWidthOf(dob))
        outPoint.y = outPoint.y.coerceAtLeast(getHeightOf(dob))
        if (dob !is DisplayObjectContainer) return
        val length = dob.getChildren().size
        for (i in 0 until length) {
            val child = dob.getChildren()[i] as DisplayObject
            if (!child.isVisible()) continue
            accumulateBounds(child, outPoint)
        }
    }

    @JvmStatic
    fun setColorTransformRecursive(dob: DisplayObject?, colorTransform: FloatArray?) {
        if (colorTransform == null) return
        if (dob is TextureSprite) {
            dob.setColorTransform(colorTransform)
            return
        }
        if (dob !is DisplayObjectContainer) return
        val length = dob.getChildren().size
        for (i in 0 until length) {
            val child = dob.getChildAt(i)
            if (!child.isVisible()) continue
            setColorTransformRecursive(child, colorTransform)
        }
    }

    /**
     * MovieClip and TextureSprite clones receive the same frames or texture object as the source.
     * Any other container becomes a plain DisplayObjectContainer whatever its subclass, with its
     * children cloned recursively. Only name, position and pivot are copied, plus size for
     * sprites; any other object type throws IllegalStateException.
     */
    fun cloneDisplayObject(dob: DisplayObject): DisplayObject {
        val clone: DisplayObject
        if (dob is MovieClip) {
            clone = MovieClip(dob.frames)
            clone.name = dob.name
            clone.setX(dob.getX())
            clone.setY(dob.getY())
            clone.setPivotX(dob.getPivotX())
            clone.setPivotY(dob.getPivotY())
        } else if (dob is TextureSprite) {
            clone = TextureSprite(dob.textureOrThrow)
            clone.name = dob.name
            clone.setX(dob.getX())
            clone.setY(dob.getY())
            (clone as TextureSprite).setSize(dob.getWidth(), dob.getHeight())
            clone.setPivotX(dob.getPivotX())
            clone.setPivotY(dob.getPivotY())
        } else if (dob is DisplayObjectContainer) {
            clone = DisplayObjectContainer()
            clone.name = dob.name
            clone.setX(dob.getX())
            clone.setY(dob.getY())
            clone.setPivotX(dob.getPivotX())
            clone.setPivotY(dob.getPivotY())
            for (c in dob.getChildren()) {
                (clone as DisplayObjectContainer).addChild(checkNotNull(cloneDisplayObject(c as DisplayObject)))
            }
        } else throw IllegalStateException("DisplayUtil.clone() unexpected dob type")
        return clone
    }

    fun findBitmapByPath(parent: DisplayObject, path: String): TextureSprite? {
        // Returns null when the path does not resolve or the object found is not a TextureSprite.
        return getChildByPath(parent, path) as? TextureSprite
    }

    fun requireBitmapByPath(parent: DisplayObject, path: String): TextureSprite {
        // Throws IllegalStateException from checkNotNull when findBitmapByPath returns null.
        return checkNotNull(findBitmapByPath(parent, path))
    }

    /**
     * Checks whether [dob] is [container] itself or lies somewhere inside it.
     */
    fun isDescendantOf(container: DisplayObject, dob: DisplayObject?): Boolean {
        var dob = dob ?: return false
        do {
            if (dob === container) return true
            // Walks up the parent chain until a match is found or the root, which has no parent,
            // is reached.
            dob = dob.parent ?: break
        } while (true)
        return false
    }

    /**
     * Splits at the first slash, so "a/b/c" looks up child a and then resolves "b/c" inside it.
     * The result is null when dob is not a container or any step has no child with that name.
     */
    fun getChildByPath(dob: DisplayObject?, path: String): DisplayObject? {
        if (dob !is DisplayObjectContainer) return null
        var name = path
        var childPath: String? = null
        val i = path.indexOf("/")
        if (i != -1) {
            name = path.substring(0, i)
            childPath = path.substring(i + 1)
        }
        val child = dob.getChildByNameOrNull(name)
        return if (childPath == null) child else getChildByPath(child, childPath)
    }
}
