/*
 * A landscape filter that accepts every item, returning true whatever its fields hold.
 */
package app.organizer

object AcceptAllLandscapes: (LandscapeViewItem) -> Boolean {
    override fun invoke(landscape: LandscapeViewItem): Boolean {
        return true
    }
}
