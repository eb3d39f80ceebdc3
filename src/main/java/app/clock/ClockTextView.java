/*
 * Measures how wide a TextClock would draw a pattern, using one off-screen TextClock. Each
 * measureWidth call first copies the public fields onto it.
 */
package app.clock;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextClock;

public class ClockTextView {
    private final TextClock clock;

    /**
     * The same pattern is set for both the 12- and 24-hour formats, so the system setting does not
     * change the measured width.
     */
    public String format;
    public String timeZone;
    /**
     * In pixels; it is applied with COMPLEX_UNIT_PX.
     */
    public int textSize;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public ClockTextView(final Context context) {
        clock = new TextClock(context);
        clock.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                , ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public int measureWidth() {
        TextClock clock = this.clock;
        clock.setFormat12Hour(this.format);
        clock.setFormat24Hour(this.format);
        clock.setTimeZone(this.timeZone);
        clock.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
        // UNSPECIFIED lets the view take its natural width, so the result is the full text width
        // with no limit.
        clock.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return clock.getMeasuredWidth();
    }
}
