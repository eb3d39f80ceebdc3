/*
 * Runs as a composite task that yields a local file for a URL. On init it registers itself and
 * looks for the file by name in the main directory, then in the fallback directory. It either
 * finishes at once or adds a download task as its child. When the task finishes, a successful
 * child's file becomes resultFile and subclasses are told through onResultReady. url and dir must
 * be set, directly or by configure, and setManual called, before init, since all of them are read
 * there.
 */
package rs.lib.mp.file

import app.core2.Config
import app.core2.formatThrowable
import app.core2.getWorkerThread
import app.core2.logError
import app.download.DownloadTaskFactory
import app.download.FileDownloadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent

open class FileLoadTask: CompositeTask() {
	lateinit var url: String
	lateinit var dir: FileLocation
	var fallbackDir: FileLocation? = null
	var resultFile: FileLocation? = null
		private set
	private var manual = false
	private var activeTask: FileDownloadTask? = null
	init {
		getWorkerThread().assertThread()
		userCanRetryAfterError = true
	}

	fun configure(clientTask: CachedFileLoadTask) {
		this.url = clientTask.url
		this.dir = clientTask.dir
		name = "FileDownloadMasterTask, url=" + url
	}

	override fun doInit() {
		FileTaskRegistry.addTask(this)

		if (loadFromCache()) {
			done()
			return
		}

		// When crash reporting is on, pendingTasks maps each URL to its running task, so a second
		// download of the same URL is logged with both creation traces.
		if (Config.crashReportingEnabled) {
			// beta
			val pendingTask = pendingTasks[url]
			if (pendingTask != null) {
				logError("""
                        BETA. FileDownloadMasterTask.doStart(), file is already being downloaded
                        url=$url, createTrace...
                        ${formatThrowable(createTrace)}, pendingTask.createTrace...
                        ${formatThrowable(pendingTask.createTrace)}
                        """.trimIndent())
			}
			pendingTasks[url] = this
		}
		val task = DownloadTaskFactory.createFileDownloadTask(this.url, this.dir.path)
		task.manual = manual
		task.setUserCanRetryAfterError(this.userCanRetryAfterError)
		add(task)
		activeTask = task
	}

	protected open fun loadFromCache(): Boolean {
		// A null file name derived from the URL throws here.
		val fileName = checkNotNull(PathUtils.getFileNameFromPath(url))
		val f = FileLocation(dir.path, fileName)
		if (f.exists()) {
			// A cache hit sets resultFile but does not call onResultReady, which runs only after a
			// successful download child.
			resultFile = f
			return true
		}
		val fallbackDir = fallbackDir ?: return false
		val fallbackFile = FileLocation(fallbackDir.path, fileName)
		if (fallbackFile.exists()) {
			resultFile = fallbackFile
			return true
		}
		return false
	}

	override
	fun doFinish(event: TaskEvent) {
		super.doFinish(event)
		FileTaskRegistry.removeTask(this)
		if (activeTask != null && activeTask!!.isSuccess()) {
			resultFile = checkNotNull(activeTask!!.resultFile)
			onResultReady()
		}
		if (Config.crashReportingEnabled) {
			pendingTasks.remove(url)
		}
	}

	/**
	 * Override in subclass to react to file downloaded and created
	 */
	open fun onResultReady() {
	}

	fun setManual(value: Boolean) {
		this.manual = value
	}

	override
	fun toString(): String {
		var resource = this.url
		// Image URLs are shortened to their last segment, so a URL ending in /icons/sun.png prints
		// as sun.png.
		if (resource.endsWith(".png") || resource.endsWith(".jpg")) {
			resource = resource.substring(resource.lastIndexOf("/") + 1)
		}
		return super.toString() + ", resource=" + resource
	}

	companion object {
		private val pendingTasks = hashMapOf<String, FileLoadTask>()
	}

	private val createTrace = Exception()

	fun interface Factory {
		fun create(): FileLoadTask
	}
}
