package yo.valdero.mp.core

/**
 * Thrown when a photo can not be decoded for lack of memory.
 */
class NotEnoughMemoryException(message: String) : RuntimeException(message)
