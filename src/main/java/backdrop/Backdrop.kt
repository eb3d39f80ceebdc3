package backdrop

import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.core.LandscapeReflection

/**
 * The backdrop of a photo landscape: what shows behind the photo (its sky).
 */
object Backdrop {
    /**
     * Mirrors the backdrop in the landscape's reflection, around the backdrop's own pivot line.
     */
    class ReflectionSource(backdrop: DisplayObject) : LandscapeReflection.ReflectionItem(backdrop)
}
