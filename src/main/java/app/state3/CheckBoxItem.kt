package app.state3

/**
 * A toggle shown as a check box.
 */
class CheckBoxItem : ToggleState(true) {
    var isChecked = false
}
