/*
 * Static helpers that attach a suppressed throwable and turn a stack trace into text.
 */
package app.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Throwable helpers behind ThrowablesKt.
 */
public class ThrowablesBase {
    /**
     * A throwable is never added to itself.
     */
    public static void addSuppressed(Throwable exception, Throwable suppressed) {
        // Java's addSuppressed throws IllegalArgumentException when a throwable suppresses itself,
        // so that case is skipped.
        if (exception != suppressed) {
            exception.addSuppressed(suppressed);
        }
    }

    public static String stackTraceToString(Throwable throwable) {
        StringWriter out = new StringWriter();
        throwable.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
