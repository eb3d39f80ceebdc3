/*
 * Turns a widget's argument bundle into location parameters holding a location id and a home flag.
 */
package app.location.args;

import android.os.Bundle;

import locationproperties.LocationParams;

public final class WidgetLocationArgs {

    private static final LocationParams readArgs(Bundle bundle) {
        LocationParams params = new LocationParams();
        String locationId = bundle.getString("extra_location_id");
        // The location id is mandatory: a bundle without "extra_location_id" fails with
        // IllegalStateException instead of producing parameters with a null id.
        if (locationId == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        params.setLocationId(locationId);

        // A missing home flag reads as false.
        params.setHome(bundle.getBoolean("extra_is_home", false));
        return params;
    }

    public static final LocationParams fromBundle(Bundle bundle) {
        return readArgs(bundle);
    }

}
