package assets

import android.content.Context
import locator.Locator

/** A packaged resource by id, read through the given context. */
interface ResourceLocator : Locator {
    fun source(): Context?

    fun id(): Int
}
