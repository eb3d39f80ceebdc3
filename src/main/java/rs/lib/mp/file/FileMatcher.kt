package rs.lib.mp.file

/**
 * Picks the files that FileLocation.listChildren() returns.
 */
fun interface FileMatcher {
    fun accept(file: FileLocation): Boolean
}
