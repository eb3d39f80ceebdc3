package render

import java.nio.Buffer

/** Pixels held in a buffer. */
class BufferTextureData(private val buffer: Buffer) : TextureData() {
    override fun pixels(): Buffer = buffer
}
