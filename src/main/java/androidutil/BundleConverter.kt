package androidutil

import android.os.Bundle
import app.util4.toMap

/**
 * Turns screen arguments into the property maps that the view models read.
 */
object BundleConverter {
    fun toMap(bundle: Bundle): Map<String, Any> = bundle.toMap()
}
