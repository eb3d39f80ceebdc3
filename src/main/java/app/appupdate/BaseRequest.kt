package app.appupdate

import rs.lib.mp.task.Task2

/**
 * Task that asks the store for the update info; subclasses call setInfo() before done().
 */
abstract class BaseRequest : Task2() {
    private var info: UpdateInfo? = null

    fun setInfo(info: UpdateInfo) {
        this.info = info
    }

    fun getInfo(): UpdateInfo? = info
}
