package af

import android.content.Intent
import app.state3.ResultBuilder
import app.util2.PropertyBag
import app.util4.toMap

/**
 * Copies an activity result's intent into the builder: its data uri and its extras.
 */
fun ResultBuilder.attach(intent: Intent?) {
    if (intent == null) return
    uri = intent.dataString
    val extras = intent.extras
    if (extras != null) bundle = PropertyBag(extras.toMap())
}
