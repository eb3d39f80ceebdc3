package rs.lib.mp.thread

/**
 * Thread-bound object that can be sealed against changes (see [ThreadAwareObject]).
 */
abstract class SealableThreadObject : ThreadAwareObject()
