package rs.lib.mp.file

import android.os.Environment
import app.core2.AppContext

object StorageLocations {
    val instance: StorageLocations
        get() = this

    val cacheDir: String
        get() = cacheDirPath

    val extraCacheDir: String?
        get() = externalCacheDirPath

    val filesDirPath: String
        get() = AppContext.instance.context.filesDir.absolutePath

    val cacheDirPath: String
        get() = AppContext.instance.context.cacheDir.absolutePath

    /**
     * Null when the context reports no external cache directory.
     */
    val externalCacheDirPath: String?
        get() = AppContext.instance.context.externalCacheDir?.let { cacheDir ->
            cacheDir.absolutePath
        }

    val externalStoragePath: String
        get() = Environment.getExternalStorageDirectory().toString()

    fun normalizePath(path: String) = path

    /**
     * The file path under which an "assets://" url is read.
     */
    fun resolveAssetPath(url: String): String = "/android_asset/" + url.removePrefix("assets://")
}
