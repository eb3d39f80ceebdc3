package vg;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.moment.MomentModel;

/**
 * The model one wallpaper engine shows: its own location and the moment model (time and weather)
 * of that location. The inspector background reads the same moment model. The engine enables the
 * moment model once the host (and with it the location manager) is ready.
 */
public class WallpaperModel {
    private final Location location = new Location(YoModel.INSTANCE.getLocationManager(), "wallpaper");
    private final MomentModel momentModel = new MomentModel(location, "wallpaper moment model");

    public Location getLocation() {
        return location;
    }

    /** The location that the preload selects the wallpaper's location through. */
    public Location getLocationService() {
        return location;
    }

    public MomentModel getMomentModel() {
        return momentModel;
    }

    public MomentModel getInspectorModel() {
        return momentModel;
    }

    public void dispose() {
        momentModel.dispose();
        location.dispose();
    }
}
