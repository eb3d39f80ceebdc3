/*
 * Singleton whose getVersion builds a new KotlinVersion from fixed numbers on every call.
 */
package app.util;

final class VersionProvider
{

    private VersionProvider() {
    }

    public static final KotlinVersion getVersion() {
        return new KotlinVersion(1, 6, 21);
    }

    public static final VersionProvider instance = new VersionProvider();
}
