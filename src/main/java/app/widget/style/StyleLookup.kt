/*
 * Finds the EditorType with a matching id; throws IllegalStateException when none matches.
 */
package app.widget.style

object StyleLookup {
    fun findById(id: String): EditorType {
        val editorType =
            checkNotNull(EditorType.values().firstOrNull { it.id == id })
        return editorType
    }
}
