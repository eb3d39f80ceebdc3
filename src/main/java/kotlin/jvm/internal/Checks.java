package kotlin.jvm.internal;

/**
 * Null and equality checks used by the look-alike runtime classes.
 */
public class Checks {
    private Checks() {
    }

    /**
     * Equal by equals, or both null.
     */
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Throws NullPointerException naming the parameter when the value is null.
     */
    public static void checkParameterIsNotNull(Object value, String paramName) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + paramName);
        }
    }
}
