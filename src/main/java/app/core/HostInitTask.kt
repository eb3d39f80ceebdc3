package app.core

import app.startup.LocaleLoadTask
import rs.lib.mp.task.CompositeTask

/**
 * The host's part of start-up: the locale's strings.
 */
class HostInitTask : CompositeTask() {
    override fun doInit() {
        add(LocaleLoadTask())
    }
}
