/*
 * Builds a Model, with a Location that can be set and read back, and a reset.
 */
package app.ui2;

import android.location.Location;

public interface ModelBuilder {

    void reset();

    void setLocation(Location location);

    Location getLocation();

    Model build();
}
