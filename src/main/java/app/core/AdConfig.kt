package app.core

/**
 * The ad settings handed to the billing controller.
 */
class AdConfig {
    val values: Map<String, String> = HashMap()
}
