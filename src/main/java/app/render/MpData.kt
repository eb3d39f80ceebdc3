package app.render

import java.nio.Buffer
import render.TextureData

/** Pixels that the program computes itself, e.g. a small atlas filled in code. */
open class MpData(private val buffer: Buffer?) : TextureData() {
    override fun pixels(): Buffer? = buffer
}
