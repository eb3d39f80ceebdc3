package app.device

import locator.Locator

/** Builds the tasks that read atlas description files. */
object FbAtlasTaskFactory {
    fun createLoadTask(locator: Locator, name: String): BinAtlasLoadTask = BinAtlasLoadTask(locator, name)
}
