package app.util

/**
 * A version number: major.minor.patch.
 */
class KotlinVersion(val major: Int, val minor: Int, val patch: Int) {
    override fun toString(): String = "$major.$minor.$patch"
}
