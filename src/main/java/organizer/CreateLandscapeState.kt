package organizer

/**
 * The organizer's "create a landscape" card: whether a creation has just started.
 */
class CreateLandscapeState(@JvmField var started: Boolean = false)
