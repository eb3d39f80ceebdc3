package app.widget;

/**
 * Names of the widget kinds, indexed by provider id (1..6), as analytics reports them.
 */
public final class LandscapeOrganizerController {
    public static final String[] providerNames = {"none", "mini", "nano", "forecast", "inspector", "clock", "clockSmall"};

    private LandscapeOrganizerController() {
    }
}
