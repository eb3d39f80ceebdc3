package app.map

/**
 * Creates the map views of the platform (AppHost sets it at start-up).
 */
interface MapFactory
