/*
 * Captures a result code, property bag and uri; copy shares the same bag instance.
 */
package app.state3

import android.content.Intent
import app.util2.PropertyBag
import app.util4.toMap

class ResultSnapshot(@JvmField var code: Int = 0, @JvmField var bundle: PropertyBag? = null) {
    @JvmField
    var uri: String? = null

    fun copy(): ResultSnapshot {
        val result = ResultSnapshot()
        result.code = this.code
        result.bundle = this.bundle
        result.uri = this.uri
        return result;
    }

    companion object {
        /** Copies an activity result's data uri and extras into the builder. */
        @JvmStatic
        fun apply(builder: ResultBuilder, data: Intent?) {
            // A null intent leaves the builder unchanged. A missing uri or missing extras leaves
            // that field alone, while present extras replace the whole bag.
            if (data == null) return
            data.data?.let { builder.uri = it.toString() }
            data.extras?.let { builder.bundle = PropertyBag(it.toMap()) }
        }
    }
}
