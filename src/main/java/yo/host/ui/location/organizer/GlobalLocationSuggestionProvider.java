/*
 * Returns a null cursor on TV devices, so they get no location suggestions. On every other device
 * it runs the base provider's network search.
 */
package yo.host.ui.location.organizer;

import android.database.Cursor;
import android.net.Uri;

import app.device.DeviceQuirks;
import log.Logger;

public class GlobalLocationSuggestionProvider extends LocationSuggestionProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Logger.debug("GlobalLocationSuggestionProvider.query(), DeviceProfile.isTv=" + DeviceQuirks.isTv);
        return DeviceQuirks.isTv ? null : super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
