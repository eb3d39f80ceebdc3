/*
 * Imitates the SDK's map without drawing anything: the camera, markers and tile overlays are only
 * kept, and each overlay is asked for the tiles in view on one background thread.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK (not served by any registry here):  a map. It draws nothing: it keeps the camera, its zoom
 * limits, the overlays and markers added to it and its listeners, and projects places through a
 * view of the given size; a tap on its view clicks a marker there or the map.
 */
public final class GoogleMap {
    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final java.util.concurrent.ExecutorService tileThread = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GoogleMap-tiles");
        t.setDaemon(true);
        return t;
    });
    private static final int TAP_SLOP = 24;
    private final UiSettings uiSettings = new UiSettings();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private float minZoom = 2;
    private float maxZoom = 21;
    private int width;
    private int height;
    private MapStyleOptions style;
    private OnCameraMoveListener cameraMoveListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;

    public GoogleMap(int width, int height) {
        this.width = width;
        this.height = height;
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        return new Projection(cameraPosition.target, cameraPosition.zoom, width, height);
    }

    public void moveCamera(CameraUpdate update) {
        float zoom = update.position.zoom < 0 ? cameraPosition.zoom : update.position.zoom;
        cameraPosition = new CameraPosition(update.position.target, Math.max(minZoom, Math.min(maxZoom, zoom)));
        if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
        for (TileOverlay overlay : getTileOverlays()) requestTiles(overlay);
    }

    /**
     * Jumps at once through moveCamera, so the move listener fires one time, whereas the SDK
     * animates the camera over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public float getMinZoomLevel() {
        return minZoom;
    }

    public float getMaxZoomLevel() {
        return maxZoom;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
    }

    /**
     * Only keeps the style and always answers true, whereas the SDK answers false when it cannot
     * parse the style.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        this.style = style;
        return true;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay[] overlay = new TileOverlay[1];
        overlay[0] = new TileOverlay(options, () -> tileOverlays.remove(overlay[0]), () -> requestTiles(overlay[0]));
        tileOverlays.add(overlay[0]);
        requestTiles(overlay[0]);
        return overlay[0];
    }

    private List<TileOverlay> getTileOverlays() {
        return new ArrayList<>(tileOverlays);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + markers.size(), options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        tileOverlays.clear();
        markers.clear();
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * A tap on the map's view at (x, y): the topmost visible marker within TAP_SLOP pixels of it is
     * clicked (the info window shown unless the listener consumes the click), else the map.
     */
    void tap(float x, float y) {
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            android.graphics.Point p = projection.toScreenLocation(marker.getPosition());
            if (!marker.isVisible() || Math.hypot(p.x - x, p.y - y) > TAP_SLOP) continue;
            // Unlike the SDK, an unconsumed marker click only shows the info window and does not
            // also move the camera to the marker.
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) marker.showInfoWindow();
            return;
        }
        if (mapClickListener != null) mapClickListener.onMapClick(projection.fromScreenLocation(new android.graphics.Point((int) x, (int) y)));
    }

    private void requestTiles(TileOverlay overlay) {
        if (!overlay.isVisible() || !tileOverlays.contains(overlay)) return;
        int zoom = (int) Math.floor(cameraPosition.zoom);
        int n = 1 << zoom;
        com.google.android.gms.maps.model.LatLngBounds bounds = getProjection().getVisibleRegion().latLngBounds;
        int x0 = tileX(bounds.southwest.longitude, n);
        int x1 = tileX(bounds.northeast.longitude, n);
        int y0 = tileY(bounds.northeast.latitude, n);
        int y1 = tileY(bounds.southwest.latitude, n);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                final int tx = x;
                final int ty = y;
                tileThread.execute(() -> overlay.fetchTile(tx, ty, zoom));
            }
        }
    }

    private static int tileX(double longitude, int n) {
        return Math.max(0, Math.min(n - 1, (int) Math.floor((longitude + 180) / 360 * n)));
    }

    private static int tileY(double latitude, int n) {
        double rad = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
        double y = (1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2 * n;
        return Math.max(0, Math.min(n - 1, (int) Math.floor(y)));
    }
}
