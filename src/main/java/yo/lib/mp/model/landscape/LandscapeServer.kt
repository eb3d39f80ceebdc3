/*
 * Builds landscape server URLs and local cache locations. A short id keys both the remote file URL
 * and the cache folder under cacheDirPath/landscape. It is taken from the last path segment of a
 * URL, or from the text after the last "/" of an id. createFileDownloadTask joins the two into a
 * CachedFileLoadTask. defaultParams must be assigned before addBaseParams is called.
 */
package yo.lib.mp.model.landscape

import app.cache.InsertionOrderedMap
import rs.lib.mp.file.CachedFileLoadTask
import rs.lib.mp.file.FileLocation
import rs.lib.mp.file.PathUtils
import rs.lib.mp.file.StorageLocations

object LandscapeServer {
    const val URL = "http://landscape.weatherscene.example"
    const val DOMAIN2 = "landscape.weatherscene.example"
    const val LANDSCAPE_BASE_URL = "http://landscape.weatherscene.example/l"
    private const val LOCAL_LANDSCAPE_ROOT_PATH = "landscape"
    private const val THUMB_FILE_NAME = "thumb.jpg"

    /**
     * Lateinit, so addBaseParams throws if it is read unset. Insertion order decides the order in
     * which query parameters are appended.
     */
    lateinit var defaultParams: InsertionOrderedMap<String, String?>

    const val RANDOMISE_LANDSCAPE_SCRIPT_URL = "$URL/api/randomize_landscape"

    @JvmStatic
    val cachePath: String
        get() = StorageLocations.cacheDirPath + "/" + LOCAL_LANDSCAPE_ROOT_PATH

    @JvmStatic
    fun getLandscapeDirForRemoteLandscape(landscapeUrl: String): FileLocation {
        val shortId = parseShortId(landscapeUrl)
        return FileLocation(resolveCachePath(shortId))
    }

    @JvmStatic
    fun resolveCachePath(shortId: String): String {
        return cachePath + "/" + shortId
    }

    @JvmStatic
    fun isLandscapeCommentoUrl(url: String?): Boolean {
        if (url == null) return false
        return isLandscapeUrl(url) && url.contains("#commento")
    }

    @JvmStatic
    fun isLandscapeUrl(url: String?): Boolean {
        // Accepts URLs that start with the http URL constant, or with https plus the domain.
        return url != null && (url.startsWith(URL) || url.startsWith("https://" + DOMAIN2))
    }

    @JvmStatic
    fun parseShortId(url: String): String {
        // Throws IllegalStateException when PathUtils finds no last segment.
        return checkNotNull(PathUtils.getLastPathSegment(url))
    }

    fun addBaseParams(inputUrl: String): String {
        var url = inputUrl
        // The first parameter uses "?" unless the URL already has one, and the rest use "&". For
        // example "u" with a=1, b=2 gives "u?a=1&b=2". Values are not encoded, and a null value is
        // appended as "null".
        for (key in defaultParams.keys) {
            val value = defaultParams[key]
            val start = if (url.contains("?")) "&" else "?"
            url += "$start$key=$value"
        }
        return url
    }

    fun createFileDownloadUri(landscapeUrl: String, fileName: String): String {
        val shortId = parseShortId(landscapeUrl)
        return resolvePhotoFileUrl(shortId, fileName)
    }

    @JvmStatic
    fun resolvePhotoThumbnailUrl(shortId: String): String {
        return resolvePhotoFileUrl(shortId, THUMB_FILE_NAME)
    }

    @JvmStatic
    fun getShortId(landscapeId: String): String {
        // The short id is everything after the last "/"; for example "x/abc/d" gives "d". An
        // id without "/" throws.
        val i = landscapeId.lastIndexOf("/")
        if (i == -1) throw IllegalStateException("/ not found in $landscapeId")
        return landscapeId.substring(i + 1)
    }

    @JvmStatic
    fun resolvePhotoFileUrl(shortId: String, fileName: String): String {
        // The yo.landscapeServerUrl setting points the landscape files at another host.
        return (System.getProperty("yo.landscapeServerUrl")?.let { "$it/l/$shortId" } ?: resolveFenneRenUrl(shortId)) + "/" + fileName
    }

    @JvmStatic
    fun resolveFenneRenUrl(shortId: String): String {
        return "$LANDSCAPE_BASE_URL/$shortId"
    }

    fun createFileDownloadTask(landscapeUrl: String, fileName: String): CachedFileLoadTask {
        val encodedUri = createFileDownloadUri(landscapeUrl, fileName)
        // The same landscapeUrl supplies both the download URL and the cache folder, so the file
        // lands in that landscape's short-id folder.
        return CachedFileLoadTask(encodedUri, getLandscapeDirForRemoteLandscape(landscapeUrl))
    }

    fun createNativeLandscapeCoverDownloadUri(shortId: String): String {
        return "http://appdata.weatherscene.example/landscape/cover/" + shortId + ".jpg"
    }

}
