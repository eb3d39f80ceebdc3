/*
 * Values for the season picker row, built by updateSeasonPicker.
 */
package locationproperties

class SeasonPickerState {
    var enabled = false
    var selected = false
    var title = ""
}
