package notification

/**
 * Colours shared by the notification and widget styles.
 */
object NotificationStyle {
    /** The dark-theme background colour (RGB, without alpha). */
    @JvmField
    val defaultColor: Int = 0x202020
}
