package app.build

/** Flags of the build: LOCAL marks a developer's local build. */
object BuildFlags {
    @JvmField
    var LOCAL = false
}
