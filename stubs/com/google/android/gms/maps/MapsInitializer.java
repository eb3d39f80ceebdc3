package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Google Maps SDK (not served by any registry here):  the SDK set-up, which gives the renderer that was asked for.
 */
public final class MapsInitializer {
    public enum Renderer {
        LEGACY, LATEST
    }

    private MapsInitializer() {
    }

    public static int initialize(Context context, Renderer renderer, OnMapsSdkInitializedCallback callback) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapsSdkInitialized(renderer));
        }
        return 0;
    }
}
