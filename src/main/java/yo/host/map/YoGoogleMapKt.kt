/*
 * Extension functions that adapt map library types to the mapapi interfaces. A Marker is wrapped
 * as a MapMarker, and screen points convert between ScreenPoint and android Point by copying x and
 * y.
 */
package yo.host.map

import android.graphics.Point
import com.google.android.gms.maps.model.Marker
import mapapi.MapMarker
import mapapi.ScreenPoint

private const val TILE_SIZE = 256
private const val LOG_TAG = "YoRadar::YoGoogleMap"

internal fun Marker.toIMarker(): MapMarker {
    // The wrapper stores nothing itself: every read, write and showBubble call goes straight to
    // the wrapped Marker, so both sides stay in step.
    return object : MapMarker {
        override val id: String
            get() = this@toIMarker.id

        override var isVisible: Boolean
            get() {
                return this@toIMarker.isVisible
            }
            set(value){
                this@toIMarker.isVisible = value
            }

        override fun showBubble() {
            this@toIMarker.showInfoWindow()
        }
    }
}

internal fun ScreenPoint.toPoint(): Point {
    return Point(x, y)
}

internal fun Point.toScreenPoint(): ScreenPoint {
    return ScreenPoint(x, y)
}
