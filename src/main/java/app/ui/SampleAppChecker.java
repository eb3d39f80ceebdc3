/*
 * Reports whether the app's package name equals a fixed sample package name, ignoring case.
 */
package app.ui;

import android.content.Context;

public class SampleAppChecker {
    public static boolean isSampleApp(Context context) {
        return context.getPackageName().equalsIgnoreCase("yo.valdero.sample");
    }
}
