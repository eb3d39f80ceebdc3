package rs.lib.mp.pixi

/**
 * The textures of one renderer: each texture adds itself once it has pixels and leaves on dispose.
 */
open class TextureManager(private val renderer: MpPixiRenderer) {
    val textures: ArrayList<Texture> = ArrayList()

    fun getRenderer(): MpPixiRenderer = renderer

    fun add(texture: Texture) {
        if (!textures.contains(texture)) textures.add(texture)
    }

    fun remove(texture: Texture) {
        textures.remove(texture)
    }

    fun contains(texture: Texture): Boolean = textures.contains(texture)

    /** Bytes that the textures take in GL memory. */
    val memoryUsage: Long
        get() {
            var sum = 0L
            for (t in textures) sum += t.getByteSize()
            return sum
        }

    open fun dispose() {
        for (t in ArrayList(textures)) {
            if (!t.isDisposed()) t.dispose()
        }
        textures.clear()
    }
}
