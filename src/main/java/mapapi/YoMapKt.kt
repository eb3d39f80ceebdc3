package mapapi

// The camera, zoom limits and visible region of a map as properties, the form its callers use.

val YoMap.cameraPosition: CameraPosition2
    get() = getCameraPosition()

val YoMap.visibleRegion: VisibleRegion2
    get() = getVisibleRegion()

var YoMap.minZoom: Int
    get() = getMinZoom()
    set(value) = setMinZoom(value)

var YoMap.maxZoom: Int
    get() = getMaxZoom()
    set(value) = setMaxZoom(value)
