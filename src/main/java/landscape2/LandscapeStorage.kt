/*
 * Keeps the user's chosen document tree, stored as a URI string in
 * GeneralOptions.storageYoWindowFolder, and resolves inside it a "YoWindow" folder with "my" and
 * "imported" subfolders. initializeWithUri persists access to the picked tree, stores its URI and
 * checks that the folders resolve, clearing the stored URI if they don't. initDirs turns the
 * stored URI into a DirHolder cached in dirs, and getDir calls it again on every lookup. The
 * availability checks read the stored URI and its permission, and forgetCurrentStorageFolder
 * clears the URI and releases that permission.
 */
package landscape2

import android.annotation.SuppressLint
import android.net.Uri
import app.core2.AppContext
import app.core2.CrashReporter
import app.core2.logError
import app.core2.writeLog
import app.docs.StorageProvider
import core.AppHolder
import app.state2.StorageSettings
import app.storage.StorageAccess
import app.util2.MiscHelper
import app.util4.FileTreeSearch
import app.util4.IntentUtils
import androidx.documentfile.provider.DocumentFile
import yo.lib.mp.model.options.GeneralOptions
import java.io.UnsupportedEncodingException

class LandscapeStorage : StorageProvider(), app.docs.Layer {
    private val context = AppContext.instance.context
    private var initialized = false
    private var dirs: DirHolder? = null


    @SuppressLint("NewApi")
    override fun initializeWithUri(uri: String) {
        MiscHelper.flushCache()
        val storageUri = android.net.Uri.parse(uri)

        StorageAccess.persistPermission(context, storageUri)

        val rootDir = DocumentFile.fromTreeUri(context, storageUri)
        if (rootDir != null) {
            // The root's URI as DocumentFile reports it is stored, not the raw argument, and
            // initDirs reads this stored value next. If fromTreeUri returns null, the previously
            // stored folder is kept.
            GeneralOptions.storageYoWindowFolder = rootDir.uri.toString()
        }

        // Resetting the flag makes initDirs log the root URI again for the new folder.
        initialized = false
        if (initDirs() == null) {
            logError("initializeWithUri: can not access storage dir")
            // Clearing the stored folder makes isAvailable and getStorageUri report no storage
            // until another tree is picked.
            GeneralOptions.storageYoWindowFolder = null
        }
    }

    override fun isAvailable(): Boolean {
        if (!StorageSettings.isEnabled()) return false
        var uri: Uri? = null
        GeneralOptions.storageYoWindowFolder?.let {
            uri = android.net.Uri.parse(it)
        }
        // The local var is captured by the lambda, so it needs the non-null assertion even after
        // the null check.
        return uri != null && StorageAccess.hasPermission(context, uri!!)
    }

    override fun isReady(): Boolean {
        if (!isAvailable()) return false
        // getDir re-resolves the whole folder set, so this walks the tree on each call.
        return getDir(DirType.YOWINDOW) != null
    }

    override fun isInitialStorageFolder(): Boolean {
        if(GeneralOptions.storageYoWindowFolder == null) return false
        val folderStr = decodeUrl(checkNotNull(GeneralOptions.storageYoWindowFolder))
        val initialFolderStr = folderStr
            .replace(
                "tree/primary:/document/primary:",
                "root/primary"
            )
        val folder = Uri.parse(initialFolderStr)
        val yoWindowUri = IntentUtils.getInitialStorageUri(AppHolder.instance.context)
        return folder == yoWindowUri
    }

    private fun initDirs(): DirHolder? {
        val dirs = DirHolder()
        val context = this.context
        // Returns null when no folder is stored.
        val rootUriString = getStorageUri() ?: return null
        if (!initialized) {
            writeLog(LOG_TAG, "initDirs: $rootUriString")
        }
        val rootDir = DocumentFile.fromTreeUri(context, Uri.parse(rootUriString)) ?: run {
            logError("Problem opening root dir document file")
            return null
        }
        // If the picked tree is itself named "YoWindow" it is used directly; otherwise a folder
        // with that name is searched for under it.
        if (rootDir.name == DirType.YOWINDOW.label) {
            dirs.yoWindowDir = rootDir
            writeLog(LOG_TAG, "initDirs: using root dir as YoWindow folder")
        } else {
            dirs.yoWindowDir = FileTreeSearch.findByName(rootDir, DirType.YOWINDOW.label)
            if (dirs.yoWindowDir == null) {
                logError("YoWindow dir was NOT created")
                return null
            }
        }
        dirs.myDir = FileTreeSearch.findByName(dirs.yoWindowDir, DirType.MY.label)
        dirs.importedDir = FileTreeSearch.findByName(dirs.yoWindowDir, DirType.IMPORTED.label)
        // Both subfolders are required. A missing one is reported as the string "null", because
        // toString is called on a null URI.
        if (dirs.myDir == null || dirs.importedDir == null) {
            CrashReporter.setString("my_dir", dirs.myDir?.uri.toString())
            CrashReporter.setString("imported_dir", dirs.importedDir?.uri.toString())
            logError("Failed to find or create a landscape dir")
            return null
        }
        // The flag and the cache change only on full success, so a failed call leaves the previous
        // DirHolder in place.
        initialized = true
        this.dirs = dirs
        return dirs
    }

    override fun forgetCurrentStorageFolder() {
        // Does nothing when no folder is stored.
        val cancelledUriString = getStorageUri() ?: return
        writeLog(LOG_TAG, "forgetCurrentStorageFolder: $cancelledUriString")
        GeneralOptions.storageYoWindowFolder = null
        initialized = false
        val cancelledUri = Uri.parse(cancelledUriString)
        StorageAccess.releasePermission(context, cancelledUri)
    }

    fun setTreeUri(uri: String) = initializeWithUri(uri)

    fun hasPermission(): Boolean {
        val uri = getStorageUri() ?: return false
        return StorageAccess.hasPermission(context, Uri.parse(uri))
    }

    override fun isAllowed(): Boolean = hasPermission()

    override fun isGranted(grantResults: IntArray): Boolean =
        grantResults.isNotEmpty() && grantResults.all { it == android.content.pm.PackageManager.PERMISSION_GRANTED }

    override fun getStorageUri(): String? {
        if (GeneralOptions.storageYoWindowFolder == null) return null
        return GeneralOptions.storageYoWindowFolder
    }

    private fun dirFor(name: DirType): DocumentFile? {
        val dirs: DirHolder? = dirs
        return dirs?.let {
            when (name) {
                DirType.MY -> it.myDir
                DirType.IMPORTED -> it.importedDir
                DirType.YOWINDOW -> it.yoWindowDir
            }
        }
    }

    fun isUnderDir(uri: String, type: DirType): Boolean {
        if (GeneralOptions.storageYoWindowFolder == null) return false
        // The cached holder is tried first and getDir only as a fallback. The match is a plain
        // string prefix test on the directory's URI.
        val dir = dirFor(type)?.uri?.toString() ?: getDir(type)?.uri?.toString() ?: return false
        return uri.startsWith(dir)
    }

    fun getDir(dirType: DirType): DocumentFile? {
        // Every call resolves the folders anew from the stored URI before the cache is read.
        if (initDirs() == null) return null
        return dirFor(dirType)
    }

    private class DirHolder {
        var yoWindowDir: DocumentFile? = null
        var myDir: DocumentFile? = null
        var importedDir: DocumentFile? = null
    }

    companion object StorageUtils {
        private const val LOG_TAG = "LandscapeStorage"
        fun decodeUrl(str: String): String = try {
            java.net.URLDecoder.decode(str, "utf-8")
        }
        catch (e: UnsupportedEncodingException) {
            str
        }
        /**
         * The lookup compares against each label exactly, case included, and throws for any other
         * value.
         */
        fun findDirType(value: String): DirType = DirType.entries.firstOrNull { it.label == value }
            ?: throw IllegalArgumentException("Unknown value $value")
    }

    enum class DirType(val label: String) {
        YOWINDOW("YoWindow"),
        MY("my"),
        IMPORTED("imported")
    }
}
