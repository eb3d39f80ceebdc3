package intent;

import android.content.Intent;

/**
 * Receives an intent to act on.
 */
public abstract class IntentAction {
    /**
     * Subclasses decide what to do with the intent they receive.
     */
    public abstract void applyIntent(Intent intent);

}
