package markers;

/**
 * Marks a map type.
 */
public interface MapAccess {
}
