package app.state2

/**
 * The dynamic-links service that AppServices hands out (AppHost sets it at start-up).
 */
interface Group
