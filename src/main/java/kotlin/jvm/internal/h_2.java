package kotlin.jvm.internal;

import reflect.ClassReference;

/**
 * A class as the owner of callables; equal when the class is.
 */
public final class h_2 implements ClassReference, g_2 {
    private final Class<?> jClass;

    public h_2(Class<?> jClass) {
        Checks.checkParameterIsNotNull(jClass, "jClass");
        this.jClass = jClass;
    }

    @Override
    public Class<?> c() {
        return jClass;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof h_2 && jClass.equals(((h_2) other).jClass);
    }

    @Override
    public int hashCode() {
        return jClass.hashCode();
    }

    @Override
    public String toString() {
        return jClass + " (Kotlin reflection is not available)";
    }
}
