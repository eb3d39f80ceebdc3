/*
 * Holds a Java class as a class reference without full reflection. Equality and hash follow the
 * class, and toString says that Kotlin reflection is not available.
 */
package kotlin.jvm.internal;

import reflect.ClassReference;

/**
 * A class as the owner of callables; equal when the class is.
 */
public final class BasicClassReference implements ClassReference, ClassBasedContainer {
    private final Class<?> jClass;

    public BasicClassReference(Class<?> jClass) {
        Checks.checkParameterIsNotNull(jClass, "jClass");
        this.jClass = jClass;
    }

    @Override
    public Class<?> getJClass() {
        return jClass;
    }

    @Override
    public boolean equals(Object other) {
        // Only another BasicClassReference can be equal, so a BasicPackageReference for the same
        // class is not.
        return other instanceof BasicClassReference && jClass.equals(((BasicClassReference) other).jClass);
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
