package app.state2

/**
 * Gives the sign-in client of an activity (AppHost sets it at start-up).
 */
interface Transform
