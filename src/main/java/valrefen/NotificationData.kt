/*
 * Holds the texts, icon ids, color and time label of one notification, all mutable and starting
 * empty or zero.
 */
package valrefen

class NotificationData(var tomorrowIcon: Int = 0,
                       var topIcon: Int = 0,
                       var color: Int = 0,
                       var topText: String = "",
                       var bottomText: String = "",
                       var timeText: String = ""
) {

    override fun toString(): String {
        return "top=$topText, bottom=$bottomText"
    }

}
