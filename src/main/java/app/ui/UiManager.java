package app.ui;

import java.util.HashMap;
import java.util.Map;

import rs.lib.mp.pixi.PixiStage;
import scene.SceneTracker;
import ui.Theme;

/**
 * The GL user interface manager of a stage: its scale (read from the stage's scene tracker), its
 * theme, and the colour scheme that skins read their named colours and alphas from.
 */
public class UiManager {
    private final PixiStage stage;
    private final Map<String, Object> scheme = new HashMap<>();

    public UiManager(PixiStage stage) {
        this.stage = stage;
    }

    public PixiStage getStage() {
        return stage;
    }

    private SceneTracker getTracker() {
        return stage.getSceneTracker();
    }

    /** Scale of the user interface, density times the user's size choice. */
    public float getScale() {
        return getTracker().getScale();
    }

    /** Pixels per density-independent pixel. */
    public float getDensity() {
        return getTracker().getDensity();
    }

    public float getDpiScale() {
        return getTracker().getDpiScale();
    }

    /** The fonts of the stage's user interface. */
    public Theme getTheme() {
        return getTracker().getTheme();
    }

    public Map<String, Object> getScheme() {
        return scheme;
    }

    public Object getProperty(String name) {
        return scheme.get(name);
    }

    public void setProperty(String name, Object value) {
        scheme.put(name, value);
    }

    /** The named colour of the scheme, 0 when the scheme has none. */
    public int colorOf(String name) {
        Object value = scheme.get(name);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }
}
