package chart

/**
 * A value of a time axis: its label, place on the axis, time and whether it is the selected one.
 */
typealias ChartValue = model.LabeledValue
