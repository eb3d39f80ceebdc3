package network

/**
 * HTTP timeouts in milliseconds.
 */
object NetworkConfig {
    const val connectTimeout = 15000L
    const val readTimeout = 30000L
    const val writeTimeout = 30000L
}
