/*
 * Saves a landscape as a zip document in the "my" directory from LandscapeStorage, working through
 * DocumentFile. The zip is first written to a temporary document, then moved onto the final file
 * name, and only after that is the earlier document removed. A landscape with a photo source reads
 * its photo from sourceUri and first takes a name that is free in the folder. A landscape without
 * one is re-saved from its own document, whose bytes are first copied to a local backup file so
 * the photo entry can be read back. On success documentUri points at the new document; errors are
 * logged and reported, and save always returns null.
 */
package app.photosave

import androidx.documentfile.provider.DocumentFile
import app.core2.Config
import app.core2.CrashReporter
import log.Logger.d
import log.Logger.i
import photo.PhotoData
import photo.FenneRenHelper
import photo.stream.BytesStreamProvider
import photo.stream.StreamProvider
import photo.stream.UriStreamProvider
import photo.stream.ZipEntryStreamProvider
import app.state2.AppServices
import landscape2.LandscapeStorage
import streams.StreamUtils
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile

class DocumentStorageSaver(photoData: PhotoData, name: String?)
    : PhotoSaver(photoData,"DocumentStorageSaver", name) {
    /**
     * Resolved once on first use; every lookup, creation and rename below works in this directory,
     * and a null result becomes an IOException that save catches.
     */
    private val myDirectory by lazy {
        AppServices.landscapeStorage.getDir(LandscapeStorage.DirType.MY)
            ?: throw IOException("Unable to open my directory")
    }

    private val fileName: String get() {
        val info = checkNotNull(landscapeInfo)
        // An explicit name wins after being made file-safe; otherwise the default name is derived
        // from the landscape info on its thread. As a getter it is recomputed on each read.
        return name?.let { FenneRenHelper.safeFileName(it) }
            ?: onInfoThread { FenneRenHelper.defaultFileName(info) }
    }

    private val existingDocument by lazy {
        // Only a re-save (no photo source) has an earlier document to replace. It is looked up by
        // the display name of documentUri inside myDirectory, so a document living elsewhere
        // yields null and nothing is renamed or deleted.
        if(photoData.hasSource()) null else {
            val doc = DocumentFile.fromSingleUri(context, checkNotNull(photoData.documentUri))
                ?: throw IOException("Failed to open document")
            myDirectory.findFile(doc.name ?: throw IOException("Failed get document name"))
        }
    }

    private val previousFile by lazy {
        // backup current document
        val fileName = fileName
        // The copy goes into the helper's local directory 5 and replaces any older copy of the
        // same name, so the photo can still be read as a zip after the document is renamed and
        // deleted.
        val file = storageHelper.fileFor(fileName, 5)
        file.parentFile?.mkdirs()
        file.delete()
        FileOutputStream(file).use { fo ->
            (context.contentResolver.openFileDescriptor(checkNotNull(photoData.documentUri), "r") ?: throw IOException("Failed to open FD")).use { pfd ->
                FileInputStream(pfd.fileDescriptor).use { fi ->
                    d("DocumentStorageSaver", "backupPreviousDocument: to %s", file.absolutePath)
                    StreamUtils.copy(fi, fo)
                }
            }
        }
        file
    }

    @Throws(IOException::class)
    private fun openPhotoStream(): StreamProvider {
        return if(photoData.hasSource()) {
            UriStreamProvider(context, checkNotNull(photoData.sourceUri))
        } else {
            // Re-save path: the photo entry comes from the local backup copy rather than the
            // document, because ZipFile needs a file path.
            val zipFile = ZipFile(previousFile.absolutePath)
            val zipEntry = zipFile.getEntry("photo.jpg")
            ZipEntryStreamProvider(zipEntry, zipFile)
        }
    }

    private val tempDocument by lazy {
        val fileName = fileName
        // Prefixing the current millisecond count keeps the temp name apart from the final name;
        // an existing document with the same temp name is deleted first.
        val temp = System.currentTimeMillis().toString() + "_" + fileName
        val existing = myDirectory.findFile(temp)
        existing?.delete()
        myDirectory.createFile("application/yowindow", temp) ?: throw IOException("Failed to create document $temp")
    }

        /**
         * Moves the earlier document aside by appending the current time to its name, so the temp
         * document can take the final name without a clash.
         */
        private fun renameExistingDocument() {
        existingDocument?.let {
            val name = it.name
            if (name != null) {
                val newName = "$name.${System.currentTimeMillis()}"
                d("DocumentStorageSaver", "renameCurrentDocument: -> %s", newName)
                it.renameTo(newName)
            }
        }
    }

    private fun renameTempToCurrent() {
        val fileName = fileName
        // A file with the final name can still exist, for example when existingDocument was null.
        // It is renamed aside first and deleted only after the temp document holds the name. Each
        // check throws IllegalStateException, which save catches.
        val conflicting = myDirectory.findFile(fileName)
        if (conflicting != null) {
            d(logTag, "renameTempDocumentToCurrent: $fileName file already exists")
            check(conflicting.renameTo("$fileName.${System.currentTimeMillis()}"))
            check(tempDocument.renameTo(fileName))
            conflicting.delete()
        }
        else check(tempDocument.renameTo(fileName))
        i(logTag, "renameTempDocumentToCurrent: -> ${tempDocument.uri}")
        // From here on the landscape refers to the renamed temp document; the next save finds
        // existingDocument through this uri.
        photoData.documentUri = tempDocument.uri
    }

    /**
     * A new landscape takes a name that no other document in the folder has yet, as
     * FileStorageSaver does with findFreeName; its own document of an earlier save keeps its name.
     */
    private fun takeFreeName() {
        val name = checkNotNull(onInfoThread { landscapeInfo.manifest.name })
        var freeName = name
        var n = 1
        // Loops while a document with the candidate name exists and is not this landscape's own
        // document. Example: if "Beach" is taken by another document, the next candidate is
        // "Beach_2", then "Beach_3", because n is raised before the first suffix is built.
        while (myDirectory.findFile(FenneRenHelper.appendYlaExtension(freeName))?.let { it.uri != photoData.documentUri } == true) {
            n += 1
            freeName = "${name}_$n"
        }
        // The manifest is replaced by a renamed copy on the info thread; writeToZip later
        // serializes this manifest.
        if (freeName != name) onInfoThread { landscapeInfo.manifest = landscapeInfo.manifest.copy().also { it.name = freeName } }
    }

    override fun save(): String? {
        i("DocumentStorageSaver", "save")

        try {
            // Runs before tempDocument is first read, so the temp and final names are built after
            // any rename of the manifest.
            if (photoData.hasSource()) takeFreeName()
            i("DocumentStorageSaver", "save: writing to %s", tempDocument.uri)
            val stream = context.contentResolver.openOutputStream((tempDocument.uri)) ?: throw IOException("Failed to open OutputStream")
            stream.use {
                val mask = photoData.mask
                // When photoData.mask is set, its bytes feed the photo entry instead of the source
                // uri or the backup zip.
                val inputStreamProvider = when {
                    mask != null -> BytesStreamProvider(mask)
                    else -> openPhotoStream()
                }

                d("DocumentStorageSaver", "save: using photo bytes stream $inputStreamProvider")
                writeToZip(stream, inputStreamProvider)

                stream.flush()
            }

            // Order matters: the old document is renamed aside before the temp document takes the
            // final name, and it is deleted only after that rename succeeds.
            renameExistingDocument()
            renameTempToCurrent()

            // This is the same DocumentFile object that renameExistingDocument renamed aside.
            existingDocument?.let {
                d("DocumentStorageSaver", "save: removing previous file")
                it.delete()
            }

            deleteOutput()
            saved = true

        } catch (e: Exception) {
            d("DocumentStorageSaver", "save: error - ${e.message}")
            e.printStackTrace()
            // In debug mode the failure is rethrown as an Error. Otherwise it is sent to
            // CrashReporter with photoData attached, and save returns null just as on success.
            val wrappedException = RuntimeException("Error saving landscape", e)
            if (!Config.debugMode) {
                CrashReporter.setString("photoData", photoData.toString())
                CrashReporter.recordException(wrappedException)
            }
            if (Config.debugMode) throw Error(wrappedException)
        }
        return null
    }
}
