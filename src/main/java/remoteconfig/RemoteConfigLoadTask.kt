package remoteconfig

import rs.lib.mp.task.Task2

/**
 * Start-up step that makes the remote config's local values ready before the model loads.
 */
class RemoteConfigLoadTask : Task2() {
    override fun doStart() {
        done()
    }
}
