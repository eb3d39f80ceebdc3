package app.util;

import t3.a_2;

public final class LazyKt extends LazyBase
{
    /**
     * Both factories pass straight through to LazyJvm; the mode is forwarded unchanged.
     */
    public static Lazy lazyWithMode(ThreadSafetyMode mode, a_2 initializer) {
        return LazyJvm.lazyWithMode(mode, initializer);
    }

    public static Lazy lazyDefault(a_2 initializer) {
        return LazyJvm.lazyDefault(initializer);
    }
}
