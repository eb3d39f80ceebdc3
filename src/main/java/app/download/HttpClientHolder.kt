/*
 * Holds one shared OkHttpClient, which must be assigned before getClient is called or the access
 * throws.
 */
package app.download

import okhttp3.OkHttpClient

object HttpClientHolder {
  @JvmStatic
  @get:JvmName("clientValue")
  lateinit var client: OkHttpClient

  @JvmStatic
  fun getClient(): OkHttpClient = client
}
