/*
 * Static entry points that forward to ThrowablesBase, both to attach a suppressed exception and to
 * render a stack trace as text.
 */
package app.util;

public final class ThrowablesKt extends ThrowablesBase
{
    public static void addSuppressed(Throwable exception, Throwable suppressed) {
        ThrowablesBase.addSuppressed(exception, suppressed);
    }

    public static String stackTraceToString(Throwable throwable) {
        return ThrowablesBase.stackTraceToString(throwable);
    }
}
