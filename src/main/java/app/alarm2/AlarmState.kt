package app.alarm2

/**
 * The host's alarm update state, created once the model has loaded.
 */
class AlarmState
