package app.activity2

/**
 * The default policy until a real one is set: always portrait.
 */
class AlwaysGrantedState : PermissionState() {
    override fun isPortrait(): Boolean = true
}
