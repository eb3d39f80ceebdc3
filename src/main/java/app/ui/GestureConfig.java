/*
 * Holds gesture-detection settings built from a Context: a double touch slop of twice the system's
 * scaled touch slop and a minimum distance of two millimeters in pixels, plus a callback and an
 * optional Handler. Callback and DefaultCallback declare no methods.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ViewConfiguration;

public class GestureConfig {

    private int state = 0;

    private final Callback callback;

    private boolean enabled;

    private int minDistance;

    private int doubleTouchSlop;

    private final Handler handler;

    public static class DefaultCallback implements Callback {
    }

    public interface Callback {
    }

    public GestureConfig(Context context, Callback callback) {
        // This form passes a null handler.
        this(context, callback, null);
    }

    public GestureConfig(Context context, Callback callback, Handler handler) {
        this.callback = callback;
        // For example, a scaled touch slop of 8 px gives 16 px.
        this.doubleTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 2;
        // 2 millimeters converted to pixels
        this.minDistance = (int) TypedValue.applyDimension(5, 2.0f, context.getResources().getDisplayMetrics());
        this.handler = handler;
        // Apps that target an SDK level above 22 start enabled; otherwise enabled stays false
        // until setEnabled(true) is called.
        if (context.getApplicationInfo().targetSdkVersion > 22) {
            setEnabled(true);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
