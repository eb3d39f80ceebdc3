package app.alarm2

/**
 * The alarm clock's state, created by the host once the model has loaded.
 */
class AlarmState
