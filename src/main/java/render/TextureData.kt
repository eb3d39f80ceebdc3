package render

import java.nio.Buffer

/**
 * Pixels for a texture upload; null pixels give a texture of the right size with undefined content.
 */
abstract class TextureData {
    abstract fun pixels(): Buffer?
}
