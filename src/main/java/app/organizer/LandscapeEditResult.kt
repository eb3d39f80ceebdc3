package app.organizer

import app.util2.PropertyBag

/**
 * A landscape changed in the photo editor.
 */
class LandscapeEditResult {
    var landscapeId: String? = null
    var data: PropertyBag? = null
}
