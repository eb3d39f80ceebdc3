package app.zenvaza

import com.google.flatbuffers.Table

/**
 * Hands a parsed binary table to the animation engine's data parser, which reads it as its native
 * data.
 */
class NativeWrapper(private val table: Table) {
    fun getNative(): Table = table
}
