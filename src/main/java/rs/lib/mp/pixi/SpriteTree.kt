/*
 * Builds display objects from a parsed sprite-tree description of FbDisplayObject nodes, cutting
 * every image and frame out of one shared texture. The constructor walks the tree once and indexes
 * the nodes marked as keys by name. Callers then build single nodes or whole subtrees by key,
 * build frame arrays, or lazily build and cache the root. Layers that carry their node in data can
 * later receive children placed in the node list's order. dispose clears the index and root and
 * disposes the texture, so later key lookups miss.
 */
package rs.lib.mp.pixi

import app.core2.CrashReporter
import log.Logger
import app.device.FbDisplayObject
import app.device.FbRegion
import app.device.MpFbDisplayObjectHolder

class SpriteTree(private var texture: Texture, private val dobTree: FbDisplayObject) {
    /**
     * Name-to-node index holding only nodes whose isKey text parses as true; a later node with the
     * same name replaces an earlier one.
     */
    private val dobsByKey = HashMap<String, FbDisplayObject>()
    /**
     * Read only when reporting a missing key, to tell a disposed tree from a bad key.
     */
    private var disposed = false
    private var cachedRoot: Layer? = null
    private var defaultScale: Float = 1f

    /**
     * Indexes only the root's descendants, so the root node itself is never reachable by key; a
     * null child throws.
     */
    init {
        val childCount = dobTree.getChildCount()
        var i = 0
        while (i < childCount) {
            val fbChild = dobTree.getChildAt(i) ?: error("Required value was null.")
            registerNamedDobs(fbChild)
            i += 1
        }
    }

    /**
     * Region, x and y are required and throw when absent; pivot and alpha are optional. Unparsable
     * number text throws NumberFormatException, while text parsing to NaN is skipped.
     */
    private fun buildImage(fbDob: FbDisplayObject): TextureSprite {
        val fbRegion = fbDob.getRegion()
        if (fbRegion == null) {
            throw IllegalArgumentException("SpriteTreeLoadTask.buildImage(), \"region\" node missing, skipped")
        }
        val subTexture = buildTexture(fbRegion)
        val sprite = TextureSprite(subTexture)
        sprite.name = null
        if (fbDob.getName() != null) {
            sprite.name = fbDob.getName()
        }
        val xText = fbDob.getX()
        val yText = fbDob.getY()
        sprite.setX((xText ?: error("Required value was null.")).toFloat())
        sprite.setY((yText ?: error("Required value was null.")).toFloat())
        fbDob.getPivotX()?.toFloat()?.let { x ->
            if (!x.isNaN()) {
                sprite.setPivotX(x)
            }
        }
        fbDob.getPivotY()?.toFloat()?.let { y ->
            if (!y.isNaN()) {
                sprite.setPivotY(y)
            }
        }
        fbDob.getAlpha()?.toFloat()?.let { a ->
            if (!a.isNaN()) {
                sprite.setAlpha(a)
            }
        }
        return sprite
    }

    /**
     * Same attribute rules as buildImage, and neither applies rotation, which only layers receive.
     */
    private fun buildMovieClip(fbDob: FbDisplayObject): MovieClip {
        val textures: Array<SubTexture> = (buildTexturesForNode(fbDob) ?: throw IllegalArgumentException("Required value was null.")).toTypedArray()
        val clip = MovieClip(textures)
        clip.name = fbDob.getName()
        val xText: String = fbDob.getX() ?: error("Required value was null.")
        val yText: String = fbDob.getY() ?: error("Required value was null.")
        clip.setX(xText.toFloat())
        clip.setY(yText.toFloat())
        fbDob.getPivotX()?.toFloat()?.let { x ->
            if (!x.isNaN()) {
                clip.setPivotX(x)
            }
        }
        fbDob.getPivotY()?.toFloat()?.let { y ->
            if (!y.isNaN()) {
                clip.setPivotY(y)
            }
        }
        fbDob.getAlpha()?.toFloat()?.let { a ->
            if (!a.isNaN()) {
                clip.setAlpha(a)
            }
        }
        return clip
    }

    /**
     * Cells take priority: three cells give three SubTextures in cell order; with zero cells the
     * node's region becomes one frame and must exist.
     */
    private fun buildTexturesForNode(node: FbDisplayObject?): ArrayList<SubTexture>? {
        if (node == null) {
            Logger.logError("SpriteTree.buildTexturesForNode(), node missing")
            return null
        }
        val result = ArrayList<SubTexture>()
        val partsCount = node.getCellCount()
        if (partsCount != 0) {
            var i = 0
            while (i < partsCount) {
                val cell = node.getCell(i)
                val x = cell.getX().toFloat()
                val y = cell.getY().toFloat()
                val w = cell.getWidth().toFloat()
                val h = cell.getHeight().toFloat()
                val subTexture = SubTexture(texture, Rectangle(x, y, w, h))
                result.add(subTexture)
                i += 1
            }
        } else {
            val region = node.getRegion() ?: error("Required value was null.")
            val x = region.getX().toFloat()
            val y = region.getY().toFloat()
            val w = region.getWidth().toFloat()
            val h = region.getHeight().toFloat()
            val subTexture = SubTexture(texture, Rectangle(x, y, w, h))
            result.add(subTexture)
        }
        return result
    }

    private fun buildTexture(fbRegion: FbRegion): SubTexture {
        val x = fbRegion.getX().toFloat()
        val y = fbRegion.getY().toFloat()
        val w = fbRegion.getWidth().toFloat()
        val h = fbRegion.getHeight().toFloat()
        val subTexture = SubTexture(texture, Rectangle(x, y, w, h))
        return subTexture
    }

    /**
     * Post-order walk, so children are indexed before their parent. String.toBoolean accepts only
     * "true", ignoring case; a keyed node without a name throws.
     */
    private fun registerNamedDobs(fbDob: FbDisplayObject) {
        val childCount = fbDob.getChildCount()
        var i = 0
        while (i < childCount) {
            val fbChild = fbDob.getChildAt(i)
            registerNamedDobs(fbChild)
            i += 1
        }
        if (fbDob.getIsKey()?.toBoolean() == true) {
            val name = fbDob.getName() ?: throw IllegalStateException("Required value was null.")
            dobsByKey.put(name, fbDob)
        }
    }

    /**
     * Returns non-layer nodes as they are. Any child carrying an isKey attribute, even "false", is
     * skipped, so keyed parts are built on demand through createByKey instead. The result gets no
     * data holder.
     */
    fun buildTree(fbDob: FbDisplayObject): rs.lib.mp.pixi.DisplayObject {
        val result = createDisplayObject(fbDob)
        if (result !is rs.lib.mp.pixi.Layer) {
            return result
        }
        if (fbDob.getChildCount() > 0) {
            var i = 0
            val n = fbDob.getChildCount()
            while (i < n) {
                val fbChild = fbDob.getChildAt(i)
                if (fbChild.getIsKey() == null) {
                    val child = buildTree(fbChild)
                    result.addChild(child)
                }
                i += 1
            }
        }
        return result
    }

    /**
     * A miss returns null rather than throwing, after sending the key and the disposed flag to the
     * crash reporter.
     */
    fun createByKey(key: String): rs.lib.mp.pixi.DisplayObject? {
        val fbDob = dobsByKey.get(key)
        if (fbDob == null) {
            CrashReporter.setString("key", key)
            CrashReporter.setBoolean("SpriteTree.isDisposed", disposed)
            CrashReporter.recordException(IllegalStateException("SpriteTree, dob not found"))
            return null
        }
        return buildTree(fbDob)
    }

    /**
     * Despite the name, it looks up the same key index. It builds only the node itself, without
     * children, and attaches the node holder so addChildByKey can add children later.
     */
    fun createByName(name: String?): rs.lib.mp.pixi.DisplayObject? {
        val fbDob = findDob(name)
        if (fbDob == null) {
            return null
        }
        val result = createDisplayObject(fbDob)
        result.data = MpFbDisplayObjectHolder(fbDob)
        return result
    }

    /**
     * Type "image" or "movieClip" picks a sprite or clip; any other or missing type becomes a
     * layer. For layers x is optional, but when x is present, y must be too.
     */
    fun createDisplayObject(fbDob: FbDisplayObject): DisplayObject {
        if (fbDob.getType() != null) {
            val type = fbDob.getType()
            if ("image" == type) {
                return buildImage(fbDob)
            } else if ("movieClip" == type) {
                return buildMovieClip(fbDob)
            }
        }
        val result = rs.lib.mp.pixi.Layer()
        result.name = null
        if (fbDob.getName() != null) {
            result.name = fbDob.getName()
        }
        val xText = fbDob.getX()
        if (xText != null) {
            result.setX(xText.toFloat())
            result.setY(fbDob.getY()?.toFloat() ?: error("Required value was null."))
        }
        fbDob.getPivotX()?.toFloat()?.let { x ->
            if (!x.isNaN()) {
                result.setPivotX(x)
            }
        }
        fbDob.getPivotY()?.toFloat()?.let { y ->
            if (!y.isNaN()) {
                result.setPivotY(y)
            }
        }
        fbDob.getRotation()?.toFloat()?.let { rotation ->
            if (!rotation.isNaN()) {
                result.setRotation(rotation)
            }
        }
        fbDob.getAlpha()?.toFloat()?.let { a ->
            if (!a.isNaN()) {
                result.setAlpha(a)
            }
        }
        return result
    }

    /**
     * Unlike createByKey, a miss is silent and children are not built.
     */
    fun createDisplayObjectByKey(key: String): rs.lib.mp.pixi.DisplayObject? {
        val dob = dobsByKey.get(key) ?: return null
        return createDisplayObject(dob)
    }

    fun buildTexturesForKey(key: String): Array<SubTexture>? {
        val fbNode = dobsByKey.get(key)
        if (fbNode == null) {
            Logger.logError("SpriteTree.buildTexturesForKey(), node not found, key=" + key)
            return null
        }
        return buildTexturesForNode(fbNode)?.toTypedArray()
    }

    /**
     * The texture is disposed here, so textures already built from this tree share a disposed
     * source.
     */
    fun dispose() {
        disposed = true
        dobsByKey.clear()
        cachedRoot = null
        texture.dispose()
    }

    /**
     * The parent must carry an MpFbDisplayObjectHolder, as set by createByName or
     * addChildWithDataByKey, or this throws; the returned subtree has no holder of its own.
     */
    fun addChildByKey(parent: Layer, key: String): DisplayObject? {
        val parentFbDob = parent.data as? MpFbDisplayObjectHolder ?: throw IllegalArgumentException("parent doesn't have fbDob")
        val fbChildDob = parentFbDob.findChildByKey(key) ?: return null
        val child = buildTree(fbChildDob)
        addChildInOrder(parent, child)
        return child
    }

    /**
     * Builds only the child node and gives it a holder, so it can serve as a parent for further
     * keyed additions.
     */
    fun addChildWithDataByKey(parent: Layer, key: String): DisplayObject? {
        val parentFbDob = parent.data as? MpFbDisplayObjectHolder ?: throw IllegalArgumentException("parent doesn't have fbDob")
        val fbChildDob = parentFbDob.findChildByKey(key) ?: return null
        val child = createDisplayObject(fbChildDob)
        child.data = MpFbDisplayObjectHolder(fbChildDob)
        addChildInOrder(parent, child)
        return child
    }

    /**
     * First call builds the whole tree without keyed parts and caches it until dispose; the cast
     * throws if the root node builds as an image or clip.
     */
    fun getRoot(): Layer? {
        if (cachedRoot == null) cachedRoot = buildTree(dobTree) as Layer
        return cachedRoot
    }

    /**
     * Throws IllegalStateException on a miss, after createByKey has already reported it.
     */
    fun requireDisplayObject(key: String): DisplayObject {
        return createByKey(key) ?: error("Required value was null.")
    }

    fun requireTextures(key: String): Array<SubTexture> {
        return buildTexturesForKey(key) ?: error("Required value was null.")
    }

    fun findDob(key: String?): FbDisplayObject? {
        return dobsByKey.get(key)
    }

    companion object {
        /**
         * Walks the layer's current children and the node's child list together, with j carried
         * forward. For each existing child it scans node children until it meets that child's
         * name, then moves on; meeting the new child's name first means it belongs before the
         * current layer child. Example: node list [A, B, C], layer [A, C], inserting B: A matches
         * at j=0; for C, j=0 fails, j=1 is B, so index=1, giving [A, B, C].
         */
        private fun insertChildInOrder(layer: Layer, fbDob: FbDisplayObject, child: DisplayObject) {
            val fbChildren = fbDob.getChildCount()
            val n = layer.children.size
            var index = -1
            // the position in the node list carries over from one layer child to the next
            var j = 0
            var i = 0
            while (i < n) {
                // Every existing child of the layer must be a Layer, or this cast throws.
                val dobChild: DisplayObject = layer.getChildAt(i) as Layer
                while (j < fbChildren) {
                    val fbChild = fbDob.getChildAt(j)
                    if (fbChild.getName() == dobChild.name) {
                        break
                    }
                    if (fbChild.getName() == child.name) {
                        index = i
                        break
                    }
                    j++
                }
                if (index != -1) {
                    break
                }
                i++
            }
            // When no slot was found, index is still -1 when passed to addChildAt.
            layer.addChildAt(child, index)
        }


        /**
         * Throws IllegalArgumentException when the parent has no holder to give the node order.
         */
        fun addChildInOrder(parent: Layer, newChild: DisplayObject) {
            val parentFbDob = parent.data as? MpFbDisplayObjectHolder ?: throw IllegalArgumentException("parent doesn't have fbDob")
            insertChildInOrder(parent, parentFbDob.getDob(), newChild)
        }
    }

}
