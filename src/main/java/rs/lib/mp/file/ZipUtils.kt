/*
 * Reads one text entry out of a zip, taken either from a file or from a content URI, and extracts
 * whole zips into a directory. Both read paths open a stream, turn any open failure into an
 * RsError, and hand the stream to findZipEntryContent. That function scans the entries, reads the
 * matching one as text and closes the stream. unzip writes each entry to a file named by the
 * caller's callback, refusing paths outside the target dir and existing files. It returns an
 * RsError on failure and null otherwise.
 */
package rs.lib.mp.file

import android.net.Uri
import app.core2.AppContext
import app.core2.CrashReporter
import app.core2.formatThrowable
import app.core2.logInfo
import i18n.Strings
import rs.lib.mp.RsError
import app.util4.IoUtils
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

object ZipUtils {
    fun loadFileFromZip(zipFile: FileLocation, fileName: String): FileReadResult {
        var stream: FileInputStream? = null
        var error: RsError? = null
        try {
            stream = FileInputStream(zipFile.nativeFile)
        } catch (e: IOException) {
            error = RsError("error", Strings.getString("Error"), e.message)
        } catch (e: SecurityException) {
            error = RsError("error", Strings.getString("Error"), e.message)
        }
        // When opening fails, the result holds the error and no content.
        return if (stream != null) findZipEntryContent(stream, fileName) else FileReadResult(null, error)
    }

    fun loadFileFromUri(url: String, fileName: String): FileReadResult {
        val uri = Uri.parse(url)
        var stream: InputStream? = null
        var error: RsError? = null
        try {
            // Each failure from the content resolver becomes an RsError. A bad URI is also sent to
            // CrashReporter, and a SecurityException mentioning "Permission Denial" gets the
            // storageAccessDenied id with the raw message kept as internalMessage.
            stream = AppContext.instance.context.contentResolver.openInputStream(uri)
        } catch (e: IllegalArgumentException) {
            CrashReporter.setString("url", url)
            CrashReporter.recordException(e)
            error = RsError("error", Strings.getString("Error"), e.message)
        } catch (e: SecurityException) {
            val message = e.message
            if (message != null && message.contains("Permission Denial")) {
                error = RsError("storageAccessDenied", Strings.getString("Storage access denied"))
                error.internalMessage = message
            } else {
                error = RsError("error", Strings.getString("Error"), message)
            }
        } catch (e: IOException) {
            error = RsError("error", Strings.getString("Error"), e.message)
        } catch (e: IllegalStateException) {
            error = RsError("error", Strings.getString("Error"), e.message)
        }
        return if (stream != null) findZipEntryContent(stream, fileName) else FileReadResult(null, error)
    }

    private fun findZipEntryContent(stream: InputStream, fileName: String): FileReadResult {
        var content: String? = null
        var error: RsError? = null
        try {
            val zipStream = ZipInputStream(stream)
            var zipEntry = zipStream.nextEntry
            while (zipEntry != null) {
                if (zipEntry.name == fileName) {
                    // The zip stream is positioned at this entry's data and reports end of data
                    // when the entry ends, so only this entry's text is read.
                    content = StreamTextReader.readStreamText(zipStream)
                    break
                }
                // This skips the rest of a non-matching entry before moving to the next one.
                zipStream.closeEntry()
                zipEntry = zipStream.nextEntry
            }
        } catch (e: IOException) {
            error = RsError("error", Strings.getString("Error"), e.message)
        } finally {
            // The stream passed in is closed on every path, so callers must not use it afterwards.
            IoUtils.close(stream)
        }
        // A missing entry leaves both content and error null. With duplicate names, the first
        // match wins.
        return FileReadResult(content, error)
    }

    /**
     * Returns null both when all entries are written and when the callback stops early by
     * returning null.
     */
    fun unzip(zipFile: FileLocation, dstDir: FileLocation, fileExtractedCallback: (String) -> String?): RsError? {
        val zis: ZipInputStream = try {
            ZipInputStream(BufferedInputStream(FileInputStream(File(zipFile.path))))
        } catch (e: FileNotFoundException) {
            // An open failure returns here, before the try block, so there is no stream to close.
            return makeError("FileNotFoundException, zipFile=$zipFile")
        }
        try {
            val buffer = ByteArray(8192)
            while (true) {
                // Running out of entries counts as success.
                val ze = zis.nextEntry ?: return null
                val inFileName: String = ze.name
                // A null name from the callback stops the extraction
                val outFileName = fileExtractedCallback(inFileName) ?: return null
                val outFile = FileLocation(dstDir.path, outFileName)
                // Canonical paths resolve ".." and symbolic links, so an entry named "../x" is
                // rejected instead of being written next to dstDir.
                if (!isInsideDir(dstDir.nativeFile, outFile.nativeFile)) {
                    return makeError("entry outside target dir, outFileName=$outFileName")
                }
                // Existing files are never overwritten. The whole unzip fails instead, and entries
                // already written stay on disk.
                if (outFile.exists()) {
                    return makeError("file already exists, outFileName=$outFileName")
                }
                logInfo("unzipping, inFileName=$inFileName, outFileName=$outFileName")
                val fos: FileOutputStream = FileOutputStream(outFile.nativeFile)
                try {
                    while (true) {
                        // read returns -1 at the end of the current entry, so each file gets only
                        // its own bytes. The 8 KB buffer is reused for every entry.
                        val len = zis.read(buffer)
                        if (len == -1) break
                        fos.write(buffer, 0, len)
                    }
                } finally {
                    fos.close()
                }
            }
        } catch (e: FileNotFoundException) {
            return makeError("FileNotFoundException2, zipFile=$zipFile")
        } catch (e: IOException) {
            // The formatted throwable is wrapped in text and passed through trimIndent before it
            // becomes the error details.
            return makeError(
                ("ioException\ne...\n     " + formatThrowable(e) + "\n     ").trimIndent()
            )
        } finally {
            try {
                // Closing the zip stream also closes the buffered and file streams it wraps.
                zis.close()
            } catch (e: IOException) {
                // Ignored. Don't care.
            }
        }
    }

    private fun isInsideDir(dir: File, file: File): Boolean {
        val dirPath = dir.canonicalFile.path
        val filePath = file.canonicalFile.path
        // Because of the added separator, "/data/outside/x" does not count as inside "/data/out",
        // and dir itself never counts as inside.
        val prefix = if (dirPath.endsWith(File.separator)) dirPath else dirPath + File.separator
        return filePath.startsWith(prefix)
    }

    private fun makeError(details: String): RsError {
        return RsError("error", Strings.getString("Error"), details)
    }
}
