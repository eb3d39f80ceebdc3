/*
 * Parses landscape URI strings: parse splits one into a fragment-derived id and a rebuilt URI, and
 * resolveLandscapeId maps non-numeric ids to a prefixed form.
 */
package app.landscape

import android.net.Uri

internal fun parse(uriString: String): LandscapeInfo2 {
    val uri = Uri.parse(uriString)
    val result = LandscapeInfo2()
    // Removes every occurrence of the prefix, so ...#commento-7 gives id 7; a URI without a
    // fragment throws.
    val landscapeId = uri.fragment?.replace("commento-", "") ?: error("Required value was null.")
    result.landscapeId = landscapeId
    // Rebuilding from scheme, authority and path drops the query and fragment.
    val cleanUri = Uri.Builder()
        .scheme(uri.scheme)
        .authority(uri.authority)
        .path(uri.path)
        .build()
    result.uri = cleanUri.toString()

    // A non-numeric last segment is turned into a prefixed landscape id
    val segment = (cleanUri.lastPathSegment ?: error("Required value was null."))
    // A last segment of 42 keeps the rebuilt URI, while beach replaces it with the prefixed
    // segment.
    try {
        segment.toInt()
    } catch (e: NumberFormatException) {
        result.uri = "com.yowindow.$segment"
    }
    return result
}

internal fun resolveLandscapeId(id: String): String {
    val uri = Uri.parse(id)
    val segment = uri.lastPathSegment ?: error("Required value was null.")
    try {
        segment.toInt()
    } catch (e: NumberFormatException) {
        return "com.yowindow.$segment"
    }
    return id
}
