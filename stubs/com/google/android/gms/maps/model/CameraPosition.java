package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK (not served by any registry here):  where the camera looks (its target and zoom).
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {
        private LatLng target = new LatLng(0, 0);
        private float zoom = -1;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        /** A position whose zoom is left unset (negative) keeps the map's zoom when applied. */
        public CameraPosition build() {
            return new CameraPosition(target, zoom);
        }
    }
}
