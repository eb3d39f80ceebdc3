package landscape

import android.net.Uri
import promise.Promise

/**
 * Resolves a shared link to the uri it stands for. The dynamic-links service is not rebuilt, so a
 * link stands for itself.
 */
object UriResolver {
    @JvmField
    val instance: UriResolver = this

    fun resolve(link: String): Promise<Uri> {
        val promise = Promise<Uri>()
        promise.resolve(Uri.parse(link))
        return promise
    }
}
