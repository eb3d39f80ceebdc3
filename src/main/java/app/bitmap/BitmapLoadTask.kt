/*
 * Loads one bitmap, named by a file or asset path or by an Android resource id, and hands it to
 * BitmapManager. doStart runs on the worker thread, registers the task with the manager and starts
 * an inner BitmapDecodeTask on the task scheduler. That inner task decodes either natively into an
 * IntBufferBitmap or through BitmapFactory into an RGBA texture, turns failures into RsError
 * values, and posts the outcome back to onLoadFinish. onLoadFinish then drops the result if the
 * task was cancelled, finishes with an error, or exposes the bitmap just long enough for the
 * manager to take it.
 */
package app.bitmap

import android.content.Context
import android.content.res.AssetManager
import android.graphics.BitmapFactory
import app.core2.Analytics
import app.core2.AppContext
import app.core2.Config
import app.core2.CrashReporter
import app.core2.formatThrowable
import app.core2.getTaskScheduler
import app.core2.getWorkerThread
import app.core2.logError
import app.core2.logInfo
import app.core2.reportAssert
import rs.lib.android.bitmap.TextureUtil
import rs.lib.mp.RsError
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import i18n.Strings
import java.io.File
import java.io.IOException

class BitmapLoadTask : Task2 {
  var path: String? = null
    private set
  private var context: Context? = null
  private var resourceId = -1
  var bitmap:BaseBitmap? = null
    private set
  /**
   * Used only on the BitmapFactory route, where it is passed to TextureUtil.createRgbaTexture;
   * loadNative ignores it.
   */
  var tint = 0xffffff

  constructor (path:String) {
    this.path = path
    name = path
  }

  /**
   * Leaves path null, so doRun takes the BitmapFactory route and decodeBitmap opens the raw
   * resource through this context.
   */
  constructor (context:Context?, resourceId:Int) {
    this.context = context
    this.resourceId = resourceId
    name = "resource=" + resourceId
  }

  override fun doStart() {
    getWorkerThread().checkThread()
    if (BitmapManager.isLogEnabled) {
      logInfo("BitmapLoadTask.doStart(), key=" + key)
    }
    // onLoadTaskStart requires an existing item for key, so requestPath or requestResource must
    // already have been called for the same key.
    BitmapManager.onLoadTaskStart(this)
    val assets = AppContext.context.assets
    BitmapDecodeTask(assets, path).start()
  }

  override fun doFinish(event: TaskEvent) {
    super.doFinish(event)
    BitmapManager.onLoadTaskFinish(this)
  }

  /**
   * Receives the decode outcome posted by BitmapDecodeTask.doRun and decides whether the bitmap is
   * kept, released or reported as an error.
   */
  private fun onLoadFinish(bitmap:BaseBitmap?, error:RsError?) {
    if (BitmapManager.isLogEnabled) {
      logInfo("BitmapLoadTask.onLoadFinish(), key=" + key + ", cancelled=" + isCancelled)
    }
    // A cancelled task has no taker for the decoded bitmap, so it is released here and the manager
    // is told to clear its reference to this task.
    if (isCancelled) {
      if (bitmap != null) {
        bitmap.release(key)
        if (BitmapManager.isLogEnabled) {
          // Integer division of width * height * 4 bytes, e.g. 2048x1024 gives 8388608 bytes and
          // logs 8 MB.
          logInfo("bitmap released " + bitmap.width + "x" + bitmap.height + ", " + bitmap.width * bitmap.height * 4 / 1000 / 1000 + " MB, path=" + this.path)
        }
      }
      this.bitmap = null
      BitmapManager.onLoadTaskFinish(this)
      return
    }
    this.bitmap = bitmap
    // A partial result that arrives with an error is released before errorFinish so it is not left
    // attached to the task.
    if (error != null) {
      bitmap?.release(key)
      this.bitmap = null
      errorFinish(error)
      return
    }
    if (bitmap == null) {
      CrashReporter.setString("myPath", this.path)
      CrashReporter.recordException(IllegalStateException("bitmap is null with no error"))
      errorFinish(RsError("error", "bitmap is null, but no error"))
      return
    }
    // The bitmap is visible on the task only around done(), because
    // BitmapManager.onLoadTaskFinish, called from doFinish, reads task.bitmap and stores or
    // releases it; clearing it afterwards leaves the task holding no reference.
    done()
    this.bitmap = null
  }

  /**
   * Resource tasks use keyForResource, e.g. resourceId 42 gives "res:42"; path tasks use the path
   * itself, and checkNotNull throws if the task has neither.
   */
  val key: String
    get() = if (resourceId != -1) BitmapManager.keyForResource(this.resourceId) else checkNotNull(this.path)

  private inner class BitmapDecodeTask(private val assets: AssetManager, val path: String?) : CoroutineTask(getTaskScheduler()) {
    private var bitmap: BaseBitmap? = null

    // Returns the texture built from the decoded bitmap; an IOException is only logged, and the
    // null result is turned into an "Unknown error" by doRun.
    private fun decodeBitmap():BaseBitmap? {
      var bitmap: BaseBitmap? = null
      try {
        val context = this@BitmapLoadTask.context
        val path = fixPathForAssets(this.path)
        val decodedBitmap = if (path != null) {
          if (path.second) {
            assets.open(path.first).use { BitmapFactory.decodeStream(it) }
          } else {
            BitmapFactory.decodeFile(path.first)
          }
        } else if (context != null && resourceId != -1) {
          context.resources.openRawResource(resourceId).use { BitmapFactory.decodeStream(it) }
        } else {
          throw IllegalStateException("Unexpected input, myResourceId=" + resourceId + ", myPath=" + this@BitmapLoadTask.path)
        }
        // Null from BitmapFactory is split by cause: a resource, a path whose file does not exist,
        // or an existing file that still failed to decode, the last also raising an assert.
        if (decodedBitmap == null) {
          // A resource that fails to decode has no file to check and is reported as a load error.
          if (path == null) {
            throw RsError("error", Strings.get("Landscape load error"))
          }
          val path2 = path.first
          if (!File(path2).exists()) {
            val error = RsError("error", Strings.get("Landscape load error"))
            error.internalMessage = "Bitmap file missing, myPath=" + path2
            throw error
          }
          reportAssert("BitmapLoadTask.loadJava(), bitmap is null, but file exists", "myPath=" + path2)
          val error = RsError("error", Strings.get("Landscape load error"))
          error.internalMessage = "Bitmap is null, but file exists"
          throw error
        }
        val texture = TextureUtil.createRgbaTexture(decodedBitmap, key, tint)
        // The decoded Android bitmap is recycled once its pixels are copied into the texture.
        decodedBitmap.recycle()
        return texture
      } catch (e: IOException) {
        logError("bitmap not found, path: \"" + this.path + "\"")
      }
      return bitmap
    }

    // Loads straight into an IntBufferBitmap from assets or from a file path, without
    // BitmapFactory or tint.
    private fun loadNative():BaseBitmap {
      val bitmap = IntBufferBitmap.createEmpty()
      if (BitmapManager.isLogEnabled) {
        logInfo("BitmapManager.LOG, Before create bitmap, path=" + this.path)
      }
      val path = checkNotNull(fixPathForAssets(this.path))
      if (path.second) {
        bitmap.loadFromAsset(this.assets, path.first)
      } else {
        bitmap.loadFromPath(path.first)
      }
      return bitmap
    }

    // Returns the path to open and whether it is an asset path
    private fun fixPathForAssets(path: String?):kotlin.Pair<String, Boolean>? {
      if (path !== null) {
        val isAssets = !path.contains("://") && !path.startsWith("/")
        if (!isAssets && path.startsWith("assets://")) {
          return kotlin.Pair(path.substring(9), true)
        } else {
          return kotlin.Pair(path, isAssets)
        }
      }
      return null
    }

    override fun doRun() {
      var error: RsError? = null
      // The native route needs a path, so resource tasks always go through decodeBitmap.
      if (useDirectDecode && path !== null) {
        try {
          this.bitmap = loadNative()
          error = null
        } catch (e: OutOfMemoryError) {
          CrashReporter.setString("path", this.path)
          CrashReporter.setString("e", e.message)
          CrashReporter.recordException(OutOfMemoryError("Bitmap load"))
          val error2 = RsError("outOfMemory", "Out of memory bitmap load")
          error2.internalMessage = e.message
          error = error2
          Analytics.logEvent("bitmap_load_error_oom", hashMapOf(Pair("path", this.path)))
        } catch (e: Exception) {
          if (Config.crashReportingEnabled) {
            // The crash report is written from the worker thread instead of this scheduler thread.
            getWorkerThread().post {
              CrashReporter.setString("path", this@BitmapDecodeTask.path)
              CrashReporter.recordException(IllegalStateException(e.message))
            }
          }
          val error2 = RsError("error", "Bitmap load error")
          error2.internalMessage = e.message
          error = error2
          Analytics.logEvent("bitmap_load_error", hashMapOf(Pair("path", this.path)))
        }
      } else {
        try {
          this.bitmap = decodeBitmap()
          if (this.bitmap == null) {
            error = RsError("error", "Unknown error")
          } else {
            error = null
          }
        } catch (e: OutOfMemoryError) {
          reportAssert("BitmapLoadTask.OutOfMemory",
            """
     myPath=${this.path}, e...
     ${formatThrowable(e)}
     """.trimIndent()
              )
          error = RsError("outOfMemory", "Out of memory")
        } catch (e: RsError) {
          error = e
        } catch (e: Error) {
          error = RsError("error", Strings.get("Error"), e.message)
        }
      }
      // The outcome is handed back through threadController rather than handled on the thread that
      // ran the decode.
      threadController.post {
        this@BitmapLoadTask.onLoadFinish(this@BitmapDecodeTask.bitmap, error)
      }
    }
  }

  companion object {
    /**
     * Switches every load task between the native route and the BitmapFactory route.
     */
    @JvmField
    var useDirectDecode = true
  }
}
