package app.organizer

/**
 * A landscape made from a photo, to be selected once created.
 */
class CreateLandscapeResult(val landscapeId: String, val category: String)
