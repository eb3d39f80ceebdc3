package app.state3

/**
 * State of an alert dialog that a view model asks its screen to show: the message, its choices
 * (actions, options or buttons) and the handlers for the user's answer.
 */
open class AlertInfo(@JvmField var open: Boolean = false) {
    @JvmField
    var visible: Boolean = open
    val isVisible: Boolean
        get() = visible
    @JvmField
    var message: String? = null
    var text: String?
        get() = message
        set(value) {
            message = value
        }
    @JvmField
    var cancelable: Boolean = true
    @JvmField
    var locked: Boolean = false
    @JvmField
    var selected: Int = -1
    @JvmField
    var options: Array<CodedTitle>? = null
    @JvmField
    var buttons: Array<CodedTitle>? = null
    @JvmField
    val actions: MutableList<Int> = ArrayList()
    var onPositive: (() -> Unit)? = null
    var onNegative: (() -> Unit)? = null
    var onCancel: (() -> Unit)? = null
    var action: (() -> Unit)?
        get() = onCancel
        set(value) {
            onCancel = value
        }
    var primaryAction: (() -> Unit)?
        get() = onPositive
        set(value) {
            onPositive = value
        }
    var secondaryAction: (() -> Unit)?
        get() = onNegative
        set(value) {
            onNegative = value
        }

    fun addAction(code: Int) {
        actions.add(code)
    }
}
