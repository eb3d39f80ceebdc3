/*
 * A landscape filter that keeps only the items whose selected flag is set.
 */
package app.organizer

object DefaultLandscapeFilter: (LandscapeViewItem) -> Boolean {
    override fun invoke(landscape: LandscapeViewItem): Boolean {
        return landscape.selected
    }
}
