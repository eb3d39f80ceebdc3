package mapapi

/**
 * The map's gestures and controls that the app switches.
 */
interface MapUiSettings {
    var rotateGesturesEnabled: Boolean
    var zoomControlsEnabled: Boolean
}
