/*
 * Packs a location id, a geolocation flag, a serialized landscape item and display options into a
 * PropertyBag of screen arguments.
 */
package app.landscape4

import app.util2.PropertyBag
import app.organizer.LandscapeViewItem

object LandscapeArgsBuilder {
  fun buildArgs(
    locationId: String,
    isGeoLocation: Boolean,
    landscapeItem: LandscapeViewItem,
    scrollToComments: Boolean = false,
    bindingType: Int = 1,
    commentHex: String? = null
  ): PropertyBag {
    val args = PropertyBag()
    args.putString("locationId", locationId)
    args.putBoolean("isGeoLocation", isGeoLocation)
    args.putInt("bindingType", bindingType)
    args.putString("item", landscapeItem.serialize())
    // commentHex is left out entirely when null, while every other key is always written.
    if (commentHex != null) {
      args.putString("commentHex", commentHex)
    }
    args.putBoolean("scrollToComments", scrollToComments)
    return args
  }
}
