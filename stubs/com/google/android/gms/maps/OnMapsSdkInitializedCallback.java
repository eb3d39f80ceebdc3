package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps SDK (not served by any registry here):  told which renderer the SDK set up.
 */
public interface OnMapsSdkInitializedCallback {
    void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
