package androidutil

import android.os.Bundle
import app.util4.toBundle as mapToBundle

/**
 * Turns the property maps of the view models into bundles; a null map gives no bundle.
 */
object MapConverter {
    fun toBundle(map: Map<String, Any>?): Bundle? = map?.let { mapToBundle(it) }
}
