package app.organizer

/**
 * A landscape the server offers for the location, shown in the Nearby category.
 */
class ServerViewItem(landscapeId: String) : LandscapeViewItem("near", landscapeId) {
    var isRemote = false
    var isPhoto = false
    var isDownloaded = false
}
