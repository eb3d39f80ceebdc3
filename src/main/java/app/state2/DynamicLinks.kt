package app.state2

import android.net.Uri
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import services.UriProvider
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds

/** The dynamic-links service as its users name it: the Group that AppServices holds. */
typealias DynamicLinks = Group

/**
 * The short link to a landscape's page: the page url handed through the service (the UriProvider
 * that AppHost sets); null when no service answers.
 */
fun Group.createShortLink(landscapeId: String): Deferred<Uri?> {
    val shortId = if (LandscapeInfo.isNative(landscapeId)) NativeLandscapeIds.findShortId(landscapeId)
    else LandscapeServer.parseShortId(landscapeId)
    val result = CompletableDeferred<Uri?>()
    val provider = this as? UriProvider
    if (provider == null) result.complete(null)
    else provider.resolve(LandscapeServer.LANDSCAPE_BASE_URL + "/" + shortId).then { result.complete(it) }
    return result
}
