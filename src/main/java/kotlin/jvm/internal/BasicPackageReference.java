package kotlin.jvm.internal;

/**
 * A package (file facade class) as the owner of top-level callables; equal when the class is. The module
 * name is not kept.
 */
public final class BasicPackageReference implements ClassBasedContainer {
    private final Class<?> jClass;

    public BasicPackageReference(Class<?> jClass, String moduleName) {
        Checks.checkParameterIsNotNull(jClass, "jClass");
        this.jClass = jClass;
    }

    @Override
    public Class<?> getJClass() {
        return jClass;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BasicPackageReference && jClass.equals(((BasicPackageReference) other).jClass);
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
