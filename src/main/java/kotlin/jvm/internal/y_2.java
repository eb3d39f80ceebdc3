package kotlin.jvm.internal;

/**
 * A package (file facade class) as the owner of top-level callables; equal when the class is. The module
 * name is not kept.
 */
public final class y_2 implements g_2 {
    private final Class<?> jClass;

    public y_2(Class<?> jClass, String moduleName) {
        Checks.checkParameterIsNotNull(jClass, "jClass");
        this.jClass = jClass;
    }

    @Override
    public Class<?> c() {
        return jClass;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof y_2 && jClass.equals(((y_2) other).jClass);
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
