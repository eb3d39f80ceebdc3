package app.activity2

/**
 * The runtime permissions that the app asks for.
 */
enum class PermissionKind {
    STORAGE,
    LOCATION
}
