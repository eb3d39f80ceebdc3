package markers

/**
 * Marks a mutable list (implemented by collections.RemovableList).
 */
interface Material
