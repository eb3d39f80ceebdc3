/*
 * Loads a landscape thumbnail straight into an ImageView through loadThumbnail. Progress values
 * are shown as image resources, the request goes into the view with Picasso's callback, and
 * finishing cancels any pending Picasso request for that view.
 */
package app.image

import android.content.Context
import android.widget.ImageView
import app.organizer.LandscapeViewItem
import com.squareup.picasso.Callback
import com.squareup.picasso.RequestCreator

class ImageViewThumbnailLoader(context: Context): LandscapeThumbnailLoader(context) {

    fun loadInto(index: Int, item: LandscapeViewItem, targetView: ImageView) {
        loadThumbnail(index, item, object : ImageLoadListener {
            override fun onProgress(value: Int) {
                targetView.setImageResource(value)
            }

            override fun onFinish() {
                picasso.cancelRequest(targetView)
            }

            override fun load(request: RequestCreator, callback: Callback) {
                request.into(targetView, callback)
            }
        })
    }
}
