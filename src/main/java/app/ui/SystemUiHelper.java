/*
 * Puts a window's decor view into or out of sticky immersive full screen by setting its system UI
 * visibility flags.
 */
package app.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

public class SystemUiHelper {

    public static void setImmersive(Activity activity, ViewGroup decor, boolean immersive, boolean hideNavigation) {
        applySystemUiFlags(decor, immersive, hideNavigation);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void applySystemUiFlags(ViewGroup decor, boolean immersive, boolean hideNavigation) {
        // With immersive false the flags are 0, which clears every flag and brings the bars back;
        // hideNavigation adds the navigation-hiding pair only when immersive is true.
        int flags = immersive ?
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN |
                        (hideNavigation ? View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : 0)
                : 0;
        decor.setSystemUiVisibility(flags);
    }
}
