package services

import android.net.Uri
import promise.Promise

fun interface UriProvider {
    fun resolve(link: String): Promise<Uri>
}
