package app.activity2

/**
 * Receives the grant results of a runtime permission request, in the order the permissions were
 * asked; an empty array means the request was cancelled.
 */
fun interface PermissionCallback {
    fun onResults(grantResults: IntArray)
}
