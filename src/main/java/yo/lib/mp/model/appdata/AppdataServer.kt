package yo.lib.mp.model.appdata

/**
 * Paths of the landscapes' files in the appdata repository (the app's files folder "appdata"),
 * in the form the repository records them and the purge compares them.
 */
object AppdataServer {
    /** The repository path of a landscape resource: "landscape/" and the resource's path. */
    fun buildRelativePathForLandscapeResource(path: String): String = "landscape/$path"

    /** The folder of a native landscape's files: the last segment of its id ("com.x.village" gives "village"). */
    fun resolveNativeLandscapePath(landscapeId: String): String = landscapeId.substringAfterLast('.')
}
