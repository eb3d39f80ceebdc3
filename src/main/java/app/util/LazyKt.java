/*
 * Static factories for Lazy that delegate to LazyJvm. lazyDefault takes no mode, while
 * lazyWithMode passes the given ThreadSafetyMode through along with the initializer.
 */
package app.util;

import kotlin.jvm.functions.Function0;

public final class LazyKt extends LazyBase
{
    public static Lazy lazyWithMode(ThreadSafetyMode mode, Function0 initializer) {
        return LazyJvm.lazyWithMode(mode, initializer);
    }

    public static Lazy lazyDefault(Function0 initializer) {
        return LazyJvm.lazyDefault(initializer);
    }
}
