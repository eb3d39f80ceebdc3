package cache

import app.organizer.LandscapeViewItem
import com.squareup.picasso.Picasso

/**
 * The cached images of listed landscapes.
 */
object LandscapeCache {
    /**
     * Drops the thumbnail of a landscape that left the list, so a new one under its id is fetched
     * again.
     */
    fun release(item: LandscapeViewItem) {
        val url = item.thumbnailUrl ?: return
        Picasso.get().invalidate(url)
    }
}
