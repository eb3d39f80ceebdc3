/*
 * A ListPreference that always reports a null selected entry. Its context-only constructor also
 * removes the summary provider, so a summary appears only when setSummary is called.
 */
package yo.host.ui.options;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class CustomListPreference extends ListPreference {

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public CustomListPreference(Context context) {
        super(context);
        super.setSummaryProvider(null);
    }

    @Override
    public CharSequence getEntry() {
        return null;
    }
}
