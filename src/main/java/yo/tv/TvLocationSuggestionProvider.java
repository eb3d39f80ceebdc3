/*
 * Serves location suggestions only on TV. A query returns null unless the TV flag set by
 * TvActivity and TvFragment is on; otherwise the parent provider answers.
 */
package yo.tv;

import android.database.Cursor;
import android.net.Uri;

import log.Logger;
import app.device.DeviceQuirks;

import yo.host.ui.location.organizer.LocationSuggestionProvider;

public class TvLocationSuggestionProvider extends LocationSuggestionProvider {

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Logger.debug("TvLocationSuggestionProvider.query(), DeviceProfile.isTv=" + DeviceQuirks.isTv);

        if (!DeviceQuirks.isTv) {
            return null;
        }
        
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
