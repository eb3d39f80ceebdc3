/*
 * Holds an activity result code with a mutable property bag and optional uri.
 */
package app.state3

import app.util2.PropertyBag

data class ActivityResultData(val code: Int, var bundle: PropertyBag = PropertyBag(), val uri: String? = null) {

}
