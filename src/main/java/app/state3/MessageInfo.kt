/*
 * Holds a message text and whether it may be cancelled; both fields stay mutable.
 */
package app.state3

class MessageInfo {

    @JvmField
    var message: String
    @JvmField
    var cancelable: Boolean

    constructor(message: String, cancelable: Boolean) {
        this.message = message
        this.cancelable = cancelable
    }

}
