/*
 * Computes the layout values for a clock widget: time and AM/PM text bounds, the date pattern, the
 * date text size and the time-zone label. Call setSize, setMoment and setDateText before
 * buildParams, because buildParams reads momentModel, width and height. buildParams fills a new
 * ClockViewParams. applyLayout then sizes the sample time text through measureClock, and
 * fitDateLine swaps in a shorter date pattern when the date line would not fit. The measuring
 * helpers are shared across calls, and their format and text size are overwritten on each use.
 */
package app.clock;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import app.core2.Config;
import log.Logger;
import app.time.DateTimeUtil;
import app.time.TimeText;
import app.time.ViewItem;
import app.util4.DisplayUtils;

import java.util.Locale;

import yo.app.R;
import yo.lib.mp.model.location.moment.MomentModel;

public class ClockLayoutBuilder {
    private final Context context;
    /**
     * Set by setSize when the height is at least 145dp. It selects the larger sizes in applyLayout
     * and the big date text size in buildParams.
     */
    private boolean isWide;
    private WidestDigitFinder textProvider;
    private TextWidthMeasurer textMeasurer;
    private ClockTextView clockView;
    /**
     * Widget size in pixels; both stay 0 until setSize is called.
     */
    private int width;
    private int height;

    private String dateLabel;
    private MomentModel momentModel;

    public ClockLayoutBuilder(Context context) {
        this.context = context;
        textProvider = new WidestDigitFinder(context);
        textMeasurer = new TextWidthMeasurer(context);
        textMeasurer.textSize = context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size);
        clockView = new ClockTextView(context);
        clockView.textSize = context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size);
        clockView.format = getLongDatePattern();
    }

    /**
     * Padding starts at 4/8dp and time text at 44/60dp, or 8/14dp and 72/104dp when wide. The side
     * margin is the double content margin. The measured bounds go into state.params.
     */
    private void applyLayout(ClockViewParams state, boolean hasAmPm) {
        int amPmTextPadding = DisplayUtils.dpToPx(this.context, 4);
        int timeTextPadding = DisplayUtils.dpToPx(this.context, 8);

        int timeSmallTextSize = DisplayUtils.dpToPx(this.context, 44);
        int timeBigTextSize = DisplayUtils.dpToPx(this.context, 60);

        int hp = this.context.getResources().getDimensionPixelSize(R.dimen.double_content_margin);

        if (this.isWide) {
            amPmTextPadding = DisplayUtils.dpToPx(this.context, 8);
            timeTextPadding = DisplayUtils.dpToPx(this.context, 14);

            timeSmallTextSize = DisplayUtils.dpToPx(this.context, 72);
            timeBigTextSize = DisplayUtils.dpToPx(this.context, 104);
        }
        state.params = measureClock(hasAmPm, timeSmallTextSize, timeBigTextSize, amPmTextPadding, timeTextPadding, hp);
        if (Logger.debugEnabled) {
            Logger.log("ClockViewParamsBuilder", "build: clockParams %s", state.params);
        }
    }

    /**
     * Adds the width of the formatted date (at the state's size and time zone) to one of two
     * widths. With event-time text, it adds that text's width plus one big date text size and a
     * half margin as a gap. Without it, it adds the date label's width. If the total plus five
     * half margins reaches the widget width, the short pattern is used. For example, with hp=8,
     * width=400 and a total of 360, 360+40=400 triggers the switch.
     */
    private void fitDateLine(ClockViewParams state) {
        int hp = this.context.getResources().getDimensionPixelSize(R.dimen.half_content_margin);
        int requiredWidth = 0;

        // This overwrites the long pattern set in the constructor; the shared view holds whatever
        // the last call set.
        this.clockView.format = state.datePattern;
        this.clockView.textSize = state.textSize;
        this.clockView.timeZone = state.timeZone;
        requiredWidth += this.clockView.measureWidth();

        if (state.hasAmPmText) {
            requiredWidth +=  this.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size) + hp;
            this.textMeasurer.textSize = state.textSize;
            requiredWidth += this.textMeasurer.measureWidth(state.amPmText);
        } else {
            this.textMeasurer.textSize = state.textSize;
            requiredWidth += this.textMeasurer.measureWidth(this.dateLabel);
        }

        if (requiredWidth + hp + hp * 4 >= this.width) {
            state.datePattern = getShortDatePattern();
        }
    }

    /**
     * The skeleton asks for full weekday, full month and day. The locale decides the order and
     * separators.
     */
    private String getLongDatePattern() {
        Locale current = Locale.getDefault();
        return "" + DateFormat.getBestDateTimePattern(current, "EEEE MMMM dd");
    }

    /**
     * Same as the long pattern but with an abbreviated weekday, to save width.
     */
    private String getShortDatePattern() {
        Locale locale = Locale.getDefault();
        return "" + DateFormat.getBestDateTimePattern(locale, "EE MMMM dd");
    }

    /**
     * At 145dp or more, the height is clamped to 205dp and mapped onto 145–205dp. Below 145dp, the
     * raw height is mapped onto 110–144dp. For example, 175dp gives s=0.5, so text moves from 44
     * to 52dp and padding from 4 to 6dp. A height of 0 skips the scaling.
     */
    private TimeAmPmParams measureClock(boolean showAMPM, int smallTextSize, int bigTextSize, int xpadding, int ypadding, int margin) {
        // Interpolate text size and padding between their small and big values by the widget height
        if (this.height > 0) {
            int smallHeight = DisplayUtils.dpToPx(this.context, 145);
            int bigHeight = DisplayUtils.dpToPx(this.context, 205);
            int height = Math.min(this.height, bigHeight);
            int smallHeightLandscape = smallHeight;
            if (this.height < smallHeight) {
                smallHeightLandscape = DisplayUtils.dpToPx(this.context, 110);
                bigHeight = DisplayUtils.dpToPx(this.context, 144);
                height = this.height;
            }
            // s is 0 at the bottom of the range and 1 at the top. Below 110dp it goes negative, so
            // sizes drop below the small values.
            float s = (float) (height - smallHeightLandscape) / (bigHeight - smallHeightLandscape);
            smallTextSize = (int) (smallTextSize + (bigTextSize - smallTextSize) * s);
            xpadding = (int) (xpadding + (ypadding - xpadding) * s);
        }
        // Builds the sample text from the widest digit (for example "88:88", plus "AM" when
        // shown), so the fitted size holds for any real time.
        String digit = this.textProvider.getWidestDigit();
        StringBuilder time = new StringBuilder();
        time.append(digit);
        time.append(digit);
        time.append(":");
        time.append(digit);
        time.append(digit);
        if (showAMPM) {
            time.append("AM");
        }
        int availableWidth = width - margin;

        TextSizeCalculator calculator = new TextSizeCalculator(this.context);
        TextBounds timeBounds = calculator.layoutText(availableWidth, smallTextSize, time.toString(), xpadding);
        // The AM/PM size comes from the fitted time size: twice the padding plus a third of the
        // time size. Padding 6 and time size 120 give 12+40=52.
        TextBounds amPmBounds = calculator.layoutText(0, xpadding * 2 + timeBounds.textSize / 3, "AM", xpadding);
        return new TimeAmPmParams(timeBounds, amPmBounds);
    }

    public ClockViewParams buildParams() {
        ClockViewParams params = new ClockViewParams();
        boolean timeHasAmPm = DateTimeUtil.hasFormattedText(ViewItem.getCurrent(), this.momentModel.moment.getTime());
        boolean debugEnabled = Config.logEnabled;
        params.showAmPm = timeHasAmPm;
        // The label is the offset divided by 60 plus the moment's time-zone value. For example,
        // 120 and 1.5 give 3.5 before formatting.
        float offset = DateTimeUtil.getTimezoneOffset() / 60f;
        offset += this.momentModel.moment.getTimeZone();
        params.timeZone = TimeText.formatGmtOffset(offset);
        params.datePattern = getLongDatePattern();

        // This field holds event-time text, not an AM/PM marker. hasAmPmText is true only when
        // that text is non-empty.
        params.amPmText = EventTimeFormatter.instance.getEarliestEventTime(this.context);
        params.hasAmPmText = !TextUtils.isEmpty(params.amPmText);
        params.textSize = isWide
                ? this.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size)
                : this.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size);

        // Order matters. fitDateLine reads datePattern, textSize, timeZone and amPmText, all set
        // above, and runs after the time layout.
        applyLayout(params, timeHasAmPm);
        fitDateLine(params);
        return params;
    }

    /**
     * The 145dp threshold equals the lower height bound in measureClock, so wide widgets always
     * scale within the upper 145–205dp range.
     */
    public void setSize(int width, int height) {
        this.isWide = height >= DisplayUtils.dpToPx(context, 145);
        this.width = width;
        this.height = height;
    }

    public void setDateText(String label) {
        this.dateLabel = label;
    }

    public void setMoment(MomentModel momentModel) {
        this.momentModel = momentModel;
    }
}
