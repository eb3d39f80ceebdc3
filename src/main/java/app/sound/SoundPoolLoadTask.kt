/*
 * Loads one sound file into the shared SoundPool for a SoundPoolSound and completes when the pool
 * reports that sample as loaded. doStart resolves the path, subscribes to the pool's load events,
 * starts the load and records the returned id on the sound and in the pool. onSoundLoaded then
 * finishes the task with success or with the error status. doFinish unsubscribes and hands the
 * outcome to the sound.
 */
package app.sound

import audio.SoundLoadTask
import app.core2.AppContext
import app.core2.getWorkerThread
import java.io.FileNotFoundException
import rs.lib.mp.RsError
import rs.lib.mp.file.PathUtils
import rs.lib.mp.task.TaskEvent
import i18n.Strings

class SoundPoolLoadTask(
    private val pool: SoundPlayer,
    private val sound: SoundPoolSound,
    private val path: String
) : SoundLoadTask() {

    private fun onSoundLoaded(event: AndroidSoundLoadEvent) {
        getWorkerThread().assertThread()
        // The pool's load event carries every sample's result, so events for other ids are
        // ignored. A non-zero status fails the task.
        if (sound.getSoundId() == event.sampleId) {
            if (event.status != 0) {
                errorFinish(RsError("error", Strings.get("Error"), "status=" + event.status))
                return
            }
            done()
        }
    }

    override fun doStart() {
        var path = path
        // A path without an extension gets ".mp3", e.g. "birds" becomes "birds.mp3". The
        // registration below still uses the unchanged path.
        if (PathUtils.getFileExtension(path) == null) {
            path += ".mp3"
        }
        // Relative paths and "assets://" paths are loaded from the manager's assets folder
        var isAssetPath = !path.contains("://") && !path.startsWith("/")
        if (!isAssetPath) {
            isAssetPath = path.startsWith("assets://")
            if (isAssetPath) {
                path = path.substring("assets://".length)
            }
        }
        // Subscribed before load is called, so the handler is in place when the pool reports this
        // sample.
        pool.onSoundLoad.addFunction(this::onSoundLoaded)
        val soundId: Int
        if (isAssetPath) {
            // Asset names are resolved under the manager's assets folder.
            var file = pool.manager.assetsPath + "/" + path
            try {
                val afd = AppContext.context.assets.openFd(file)
                soundId = afd.use { pool.soundPool.load(it, 1) }
            } catch (e: FileNotFoundException) {
                errorFinish(RsError("error", Strings.get("Error"), "status=" + e.message))
                return
            }
        } else {
            soundId = pool.soundPool.load(path, 1)
        }
        sound.setSoundId(soundId)
        pool.registerSound(sound, sound.getSoundId(), this.path)
        // doStart must leave the task running, because only the load event may finish it.
        if (isFinished) {
            throw IllegalStateException("Finished too early unexpectedly")
        }
    }

    override fun doFinish(e: TaskEvent) {
        pool.onSoundLoad.removeFunction(this::onSoundLoaded)
        // Runs for both success and failure. The sound itself checks which one it was.
        sound.onLoadFinished(this)
    }
}
