/*
 * Saves a landscape as a zip file in local storage using plain java.io files. save writes the zip
 * to a temp file in helper directory 5, renames the landscape's current file to a ".old" backup,
 * moves the temp file onto the target file in directory 1, then deletes the backup and returns the
 * target path. When the target name is already taken, the manifest gets a free name through
 * FenneRenHelper.findFreeName. Without a photo source, the photo entry is read from the current
 * landscape file, which is opened before that file is renamed.
 */
package app.photosave

import app.core2.Config
import app.core2.CrashReporter
import log.Logger.d
import log.Logger.w
import photo.PhotoData
import photo.FenneRenHelper
import photo.stream.BytesStreamProvider
import photo.stream.StreamProvider
import photo.stream.UriStreamProvider
import photo.stream.ZipEntryStreamProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile

/**
 * File-based save class
 */
class FileStorageSaver(photoData: PhotoData, name: String?): PhotoSaver(photoData, "FileStorageSaver", name) {
    /**
     * Null for a landscape without a local path; then there is nothing to back up, read from, or
     * take a thumbnail from.
     */
    private val landscapeFile by lazy { onInfoThread { landscapeInfo.localPath }?.let{ File(it) } }
    private val backupFile by lazy { landscapeFile?.let { File(it.absolutePath + ".old") }}
    /**
     * A getter, so every read recomputes the file from name or the landscape info instead of
     * caching it like tempFile.
     */
    private val targetFile get() = (name?.let { FenneRenHelper.safeFileName(it) }
        ?: onInfoThread { FenneRenHelper.defaultFileName(landscapeInfo) }).let { storageHelper.fileFor(it, 1) }
    private val tempFile by lazy {
        val fileName = name?.let { FenneRenHelper.safeFileName(it) }
            ?: onInfoThread { FenneRenHelper.defaultFileName(landscapeInfo) }
        // Any leftover temp file from an earlier save is deleted on first use; a failed delete
        // throws from check.
        val f = storageHelper.fileFor(fileName, 5)
        if (f.exists()) {
            d("FileStorageSaver", "save: removing previous temp file")
            check(f.delete())
        }
        f
    }

    private fun backupCurrentFile(): Boolean {
        // Returns true with nothing to do for a landscape without a file. It returns false only
        // when the rename to ".old" fails, which makes save stop and return null.
        return when(landscapeFile) {
            null -> true
            else -> {
                val landscapeFile = File(landscapeFile!!.absolutePath)
                val backupFile = backupFile ?: return false
                d("FileStorageSaver", "backupCurrentLandscapeFile: " + backupFile.absolutePath)
                if (!landscapeFile.renameTo(backupFile)) {
                    d("FileStorageSaver", "save: Can't save old file: $targetFile")
                    false
                } else true
            }
        }
    }

    @Throws(IOException::class)
    private fun openPhotoStream(): StreamProvider {
        // Throws when sourceUri is null on the branch that reads the source.
        val inputUri = photoData.sourceUri
        val inputStreamProvider = when {
            photoData.hasSource() -> UriStreamProvider(context, checkNotNull(inputUri))
            else -> {
                // Re-save path: photo.jpg is read from the landscape's current file, which is
                // opened here and read by writeToZip before backupCurrentFile renames it.
                val zipFile = ZipFile(landscapeFile?.absolutePath ?: throw IOException("Failed to open old file"))
                val zipEntry = zipFile.getEntry("photo.jpg")
                ZipEntryStreamProvider(zipEntry, zipFile)
            }
        }
        return inputStreamProvider
    }

    private fun deleteThumbnail() {
        if(landscapeFile != null) {
            // delete old thumbnail
            val oldThumbnailFileName = landscapeFile!!.name
            val thumbnailDir = storageHelper.getDirectoryPath(3)
            // The thumbnail of the current file lives in directory 3 under its file name plus
            // ".thumb_new2"; a failed delete is only logged.
            val oldThumbnailDestinationFile = File(thumbnailDir, "$oldThumbnailFileName.thumb_new2")
            if(oldThumbnailDestinationFile.exists()) {
                d("FileStorageSaver", "save: deleting thumb %s", oldThumbnailDestinationFile.absolutePath)
                if (!oldThumbnailDestinationFile.delete()) {
                    d("FileStorageSaver", "save: Can't delete existing thumbnail!")
                }
            }
        }
    }

    /**
     * Writes the landscape to a temp file, backs up the current landscape file,
     * moves the temp file to the target file and removes the backup.
     */
    override fun save(): String? {
        d("FileStorageSaver", "save")
        try {
            // Order matters: the zip is fully written before any existing file is touched, so an
            // error while writing leaves the current landscape file in place.
            checkNotNull(targetFile.parentFile).mkdirs()
            deleteThumbnail()
            checkNotNull(tempFile.parentFile).mkdirs()
            val mask = photoData.mask
            val inputStreamProvider = when {
                mask != null -> BytesStreamProvider(mask)
                else -> openPhotoStream()
            }
            val stream = FileOutputStream(tempFile)

            d("FileStorageSaver", "save: writing to %s", tempFile.absolutePath)
            d("FileStorageSaver", "save: using photo bytes stream $inputStreamProvider")
            writeToZip(stream, inputStreamProvider)
            // The current file is moved aside only after the new zip exists.
            if (!backupCurrentFile()) return null

            if (targetFile.exists()) {
                d("FileStorageSaver", "save: file ${targetFile.name} already exists")
                // The manifest update runs on the info thread because landscapeInfo is bound to
                // it.
                onInfoThread {
                    val manifest = landscapeInfo.manifest.copy()
                    manifest.name = storageHelper.findFreeName(checkNotNull(manifest.name), 1)
                    landscapeInfo.manifest = manifest
                }
            }

            d("FileStorageSaver", "save: renaming temp file to ${targetFile.absolutePath}")
            // If the move fails, save returns null and the ".old" backup is not removed.
            if (!tempFile.renameTo(targetFile)) {
                w("FileStorageSaver", "save: moving temp new file to gallery FAILED!")
                return null
            }

            // The backup is dropped only once the new file sits at the target path.
            backupFile?.let { backupFile ->
                d("FileStorageSaver", "save: removing previous file")
                backupFile.delete()
            }

            deleteOutput()
            saved = true
            // This path is the only non-null result; every other outcome returns null or, in debug
            // mode, throws Error.
            return targetFile.absolutePath
        } catch (e: Exception) {
            d("FileStorageSaver", "save: error - %s", e.message)
            e.printStackTrace()
            if (!Config.debugMode) {
                CrashReporter.setString("photoData", onInfoThread { photoData.toString() })
                CrashReporter.recordException(e)
            }
            if (Config.debugMode) throw Error(e)
            return null
        }
    }
}
