/*
 * A one-method Group that resolves a link to a promised Uri.
 */
package services

import android.net.Uri
import app.state2.Group
import promise.Promise

fun interface UriProvider : Group {
    fun resolve(link: String): Promise<Uri>
}
