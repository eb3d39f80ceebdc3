/*
 * Accepts every file location, so a listing keeps all children.
 */
package rs.lib.mp.file

class AcceptAllFileMatcher : FileMatcher {
    override fun accept(file: FileLocation): Boolean = true
}
