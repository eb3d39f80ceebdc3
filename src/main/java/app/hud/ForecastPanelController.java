package app.hud;

import app.weather3.ClockPanel;
import app.window.AppWindow;
import app.window.WeatherModel;

/**
 * The HUD's forecast panel: the day tiles of the window's location, for its main moment. The panel
 * is also the view the screen lays out and the area that takes the taps.
 */
public class ForecastPanelController {
    private final ClockPanel panel;

    public ForecastPanelController(AppWindow window) {
        WeatherModel model = window.getGlModel();
        panel = new ClockPanel(model.getLocation(), model.getMomentModel().moment);
        panel.name = "forecastPanel";
        panel.setInteractive(true);
    }

    public ClockPanel getPanel() {
        return panel;
    }

    public ClockPanel getView() {
        return panel;
    }

    public ClockPanel getHitArea() {
        return panel;
    }

    public void dispose() {
        panel.dispose();
    }
}
