/*
 * Opens the landscape organizer on a card for one landscape URL, optionally replying to a comment.
 * openLandscapeCard stores the URL and comment in fields, and openCardScreen reads them back.
 * openCardScreen turns them into a LandscapeViewItem and a Bundle holding the scroll target and
 * the serialized ReplyToComment, logs an analytics event, and hands the bundle to the current
 * organizer controller. setController swaps which controller receives later opens.
 */
package app.landscape

import android.net.Uri
import android.os.Bundle
import app.base.AnalyticsConstants
import log.Logger
import app.comments.ReplyToComment
import app.core2.Analytics
import app.landscape.source.NativeLandscapeRepository
import app.organizer.LandscapeViewItem
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer

class LandscapeCardController(landscapeOrganizerController: LandscapeOrganizerController) {
    private var controller: LandscapeOrganizerController = landscapeOrganizerController

    private var comment: String? = "parent 1"
    private var landscapeUrl: String = "http://landscape.weather-app.example/l/634"

    /**
     * The short id is the URL's last path segment: a URL ending in /l/634 gives "634", and a URL
     * with no segment uses the whole URL. Remote thumbnails are resolved from that id, native ones
     * from the full URL, and any other kind gets none.
     */
    private fun buildCardItem(url: String):LandscapeViewItem {
        val item = LandscapeViewItem("some other category", url)
        item.isSelectable = true
        val uri = Uri.parse(url)
        val lastPathSegment = uri.lastPathSegment
        item.shortId = lastPathSegment ?: url

        item.thumbnailUrl = if (LandscapeInfo.isRemote(url)) {
            LandscapeServer.resolvePhotoThumbnailUrl(checkNotNull(item.shortId))
        } else if (LandscapeInfo.isNative(url)) {
            NativeLandscapeRepository.thumbnailUrl(url)
        } else {
            null
        }
        return item
    }

    private fun openCardScreen() {
        val item = buildCardItem(landscapeUrl)
        val bundle = Bundle()

        val replyToComment = ReplyToComment(comment, item)

        // Asks the organizer to scroll the landscape to the middle of the list.
        bundle.putString("extra_scroll_to_landscape", landscapeUrl)
        bundle.putBoolean("extra_scroll_to_middle", true)
        bundle.putString("reply_to_comment_params", replyToComment.serialize())

        Analytics.sendEvent(
            AnalyticsConstants.CATEGORY_ACTION,
            hashMapOf("name" to "view_landscape_card_open_landscape"))

        controller.openOrganizer(bundle)
    }

    fun openFromUrl(url:String) {
        val info = parse(url)
        openLandscapeCard(info.uri, info.landscapeId)
    }

    fun openLandscapeCard(landscapeId: String, comment: String?) {
        Logger.logInfo("LandscapeCardController", "openLandscapeCard: $landscapeId, comment=$comment")
        // These fields must be set before openCardScreen, which reads them.
        this.landscapeUrl = landscapeId
        this.comment = comment
        openCardScreen()
    }

    fun openLandscapeCardById(url: String) {
        openLandscapeCard(resolveLandscapeId(url), null)
    }

    fun setController(controller: LandscapeOrganizerController) {
        this.controller = controller
    }
}
