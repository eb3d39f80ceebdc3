package app.activity2

/**
 * Policy that tells whether the screen counts as portrait.
 */
abstract class PermissionState {
    abstract fun isPortrait(): Boolean
}
