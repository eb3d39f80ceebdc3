package resource

import locator.Locator

/** A resource by path: an absolute path is a file, any other path lies in the app's assets. */
class PathLocator(private val path: String) : Locator {
    fun path(): String = path

    override fun toString(): String = path
}
