package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK (not served by any registry here):  a box from its south-west to its north-east corner.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
