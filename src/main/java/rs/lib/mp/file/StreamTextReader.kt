/*
 * Collects stream and file helpers: byte copying between streams, files and folder trees, text and
 * JSON reading, image checks on names and MIME types, and saving a stream to a file. Copy helpers
 * report caught failures as false or null. Of the helpers that take a stream, only readStreamText
 * closes it.
 */
package rs.lib.mp.file

import android.content.Context
import android.net.Uri
import app.core2.AppContext
import app.core2.CrashReporter
import app.core2.logError
import app.core2.logException
import json.toJsonObject
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.PrintWriter
import java.io.UnsupportedEncodingException
import java.nio.channels.FileChannel
import java.util.Locale

object StreamTextReader {
	@JvmStatic
	fun copyStream(src: InputStream, dst: OutputStream) {

		// transfer bytes from in to out
		val buf = ByteArray(1024 * 4)
		var len: Int
		// Copies in 4 KiB chunks until read returns -1, then flushes dst, but closes neither
		// stream.
		while (src.read(buf).also { len = it } != -1) {
			dst.write(buf, 0, len)
		}
		dst.flush()
	}

	/**
	 * Copies files or folders given by their relative paths from srcDir to dstDir.
	 */
	@JvmStatic
	fun copyRelativeFiles(srcDir: File, dstDir: File, relativePaths: Array<String>): Boolean {
		// Stays true only while every path copies. A missing source or a failed recursive copy
		// returns false at once, while a failed mkdirs or a caught exception marks false and moves
		// on to the next path.
		var result = true

		for (relativePath in relativePaths) {
			val src = File(srcDir.absolutePath, relativePath)
			val dst = File(dstDir.absolutePath, relativePath)
			if (!src.exists()) {
				return false
			}
			try {
				val dstParent = checkNotNull(dst.parentFile)
				if (!dstParent.exists()) {
					val ret = dstParent.mkdirs()
					result = result && ret
					if (!ret) {
						continue
					}
				}
				val ret = copyRecursive(src, dst)
				if (!ret) {
					return false
				}
			}
			catch (e: Exception) {
				CrashReporter.recordException(e)
				result = false
			}
		}
		return result
	}

	private fun copyRecursive(src: File, dst: File): Boolean {
		if (src.isDirectory) {
			// mkdirs returns false when the directory already exists, so a directory copy needs a
			// destination that does not exist yet.
			if (!dst.mkdirs()) {
				logError("mkdirs failed, dir=" + dst)
				return false
			}
			val files = src.listFiles()
			if (files != null) {
				val n = files.size
				for (i in 0 until n) {
					val srcFile = files[i]
					val dstFile = File(dst, files[i].name)
					if (!copyRecursive(srcFile, dstFile)) {
						return false
					}
				}
			}
			return true
		}
		// Plain files go through copyFileChannel, which returns null when either end cannot be
		// opened.
		return copyFileChannel(src, dst) != null
	}

	@JvmStatic
	fun isImageUri(uri: Uri?): Boolean {
		if (uri == null) return false
		val path = uri.lastPathSegment ?: return false
		// Lowercasing lets photo.JPG count as an image, unlike isImageUrl, which matches
		// case-sensitively.
		val ext = path.lowercase(Locale.ROOT)
		return ext.endsWith(".png") || ext.endsWith(".jpg")
	}

	@JvmStatic
	fun isImageMime(mime: String?): Boolean {
		return mime != null && mime.startsWith("image") && (mime.contains("jpeg") || mime.contains("png")) || mime == "image/*"
	}

	@JvmStatic
	fun readJsonAsset(path: String): JsonObject {
		val inputStream = AppContext.instance.context.assets.open(path)
		// The whole asset is read into one buffer sized by available(), decoded as UTF-8 and
		// parsed before the stream is closed.
		val size = inputStream.available()
		val buffer = ByteArray(size)
		inputStream.read(buffer)
		val json = String(buffer, charset("UTF-8"))
		val logRoot = JsonHelper.parseElement(json)
		try {
			inputStream.close()
		}
		catch (e: IOException) {
			CrashReporter.recordException(e)
		}
		return logRoot.toJsonObject()
	}

	@JvmStatic
	fun isImageUrl(url: String): Boolean {
		return url.endsWith(".png") || url.endsWith(".jpg")
	}

	@JvmStatic
	fun readAllBytes(inputStream: InputStream): ByteArray {
		val buffer = ByteArrayOutputStream()
		val data = ByteArray(1024)
		var nRead: Int
		while (inputStream.read(data).also { nRead = it } != -1) {
			buffer.write(data, 0, nRead)
		}

		val bytes = buffer.toByteArray()
		return bytes
	}

	fun copyFileChannel(srcFile: File?, dst: File): File? {
		val dstFile = File(dst.path)

		val src: FileChannel
		val dstChannel: FileChannel
		try {
			src = FileInputStream(srcFile!!).channel
			// If the destination cannot be opened, the source channel is closed before the
			// exception reaches the outer catch, which logs it and returns null.
			dstChannel = try {
				FileOutputStream(dstFile).channel
			}
			catch (e: FileNotFoundException) {
				src.close()
				throw e
			}
		}
		catch (e: FileNotFoundException) {
			logException(e)
			return null
		}
		try {
			src.transferTo(0, src.size(), dstChannel)
		}
		finally {
			src.close()
			dstChannel.close()
		}
		return dstFile
	}

	@JvmStatic
	fun isUrl(url: String?): Boolean {
		return url != null && url.indexOf("://") != -1
	}

	fun createCameraTempFile(context: Context, fileName: String, extension: String): File? {
		// Read/write permission is not needed
		val cameraFolder = File(context.cacheDir, "camera")
		if (!cameraFolder.exists()) {
			// The temp file lives in cacheDir/camera; File.createTempFile throws
			// IllegalArgumentException for a prefix under three characters, and that exception is
			// not caught.
			cameraFolder.mkdirs()
		}
		var f: File? = null
		try {
			f = File.createTempFile(fileName, extension, cameraFolder)
		}
		catch (ex: IOException) {
			logException(ex)
		}
		return f
	}

	fun readFileText(file: File): String? {
		// The file is opened before readStreamText's try block, so a missing file throws
		// FileNotFoundException instead of giving null.
		return readStreamText(FileInputStream(file))
	}

	fun readStreamText(inputStream: InputStream): String? {
		val logContent = StringBuilder()
		try {
			val bufferReader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
			try {
				var line: String? = null
				while (bufferReader.readLine().also({ line = it }) != null) {
					// Lines are appended without their line terminators, so multi-line text comes
					// back joined.
					logContent.append(line)
				}
			}
			finally {
				bufferReader.close()
			}
		}
		catch (e: UnsupportedEncodingException) {
			CrashReporter.recordException(e)
			return null
		}
		catch (e: IOException) {
			CrashReporter.recordException(e)
			return null
		}
		catch (e: Exception) {
			CrashReporter.recordException(e)
			return null
		}
		val result = logContent.toString()
		// An empty result is reported as null, the same as a read failure.
		return if ("" != result) result else null
	}

	fun writeText(out: OutputStream, text: String) {
		val pw = PrintWriter(out)
		pw.write(text)
		pw.flush()
	}

	fun saveStreamToFile(inputStream: InputStream, downloadFolder: File, fileName: String): Boolean {
		/** 讀流操作  */
		val file = File(downloadFolder, fileName)
		if (file.exists()) {
			// An existing file is deleted first so the new content replaces it; the input stream
			// is left open.
			file.delete()
		}
		var fos: FileOutputStream? = null
		try {
			fos = FileOutputStream(file)
			val buf = ByteArray(1024)
			var len: Int
			while (inputStream.read(buf, 0, 1024).also { len = it } != -1) {
				fos!!.write(buf, 0, len)
			}
			fos.flush()
			return true
		}
		catch (e: IOException) {
			return false
		}
		finally {
			try {
				fos?.close()
			}
			catch (e: IOException) {
			}
		}
	}
}
