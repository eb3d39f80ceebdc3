package rs.lib.mp.thread

/**
 * Thread-bound value object that can be sealed against changes (see [ThreadAwareObject]).
 */
abstract class ThreadSealable : ThreadAwareObject()
