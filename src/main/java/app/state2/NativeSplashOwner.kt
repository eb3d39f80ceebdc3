package app.state2

/**
 * Base of the ad owners that YoAdvertising holds.
 */
abstract class NativeSplashOwner
