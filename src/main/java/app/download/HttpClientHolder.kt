package app.download

import okhttp3.OkHttpClient

/**
 * lateinit: reading client before it is assigned throws UninitializedPropertyAccessException.
 */
object HttpClientHolder {
  @JvmStatic
  lateinit var client: OkHttpClient
}
