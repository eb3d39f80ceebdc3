package app.content

/**
 * What kinds of landscape this build can open.
 */
object LandscapeSupport {
    /**
     * Landscapes given by a content:// uri (a photo picked from another app) open through the
     * Android content resolver, so the Android app supports them.
     */
    fun isContentLandscapeSupported(): Boolean = true
}
