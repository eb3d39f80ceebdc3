/*
 * Copies the seven LandscapeSelection fields into intent extras under fixed string keys, so the
 * receiver must read each one back with the same key and type.
 */
@file:JvmName("LandscapeExtrasKt")

package app.landscape.ui

import android.content.Intent
import landscape.LandscapeSelection

@JvmName("putLandscapeExtras")
fun LandscapeSelection.putLandscapeExtras(intent: Intent) {
    // The id key has no extra_ prefix, unlike every other key here.
    intent.putExtra("selectedLandscapeId", selectedLandscapeId)
    intent.putExtra("extra_landscape_modified", modified)
    intent.putExtra("extra_landscape_name", landscapeName)
    intent.putExtra("extra_landscape_unlocked", unlocked)
    intent.putExtra("extra_gallery_and_camera_buttons_discovery", galleryAndCameraButtonsDiscovery)
    intent.putExtra("extra_select_to_geo_location", selectToGeoLocation)
    intent.putExtra("extra_surprise_id", surpriseId)
}
