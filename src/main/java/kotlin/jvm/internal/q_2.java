package kotlin.jvm.internal;

/**
 * Null and equality checks used by the look-alike runtime classes.
 */
public class q_2 {
    private q_2() {
    }

    /**
     * Equal by equals, or both null.
     */
    public static boolean c(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Throws NullPointerException naming the parameter when the value is null.
     */
    public static void g(Object value, String paramName) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + paramName);
        }
    }
}
