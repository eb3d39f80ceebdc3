package app.hud;

import app.core2.PlatformKt;
import layout.LayoutContainer;
import platform.Platform;
import rs.lib.mp.event.EventSignal;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.UiOptions;

/**
 * The HUD layer of the landscape screen: the screen adds its bars, panels and buttons to it and
 * lays them out. Its panel state (shown or hidden) is the HUD's view state; the HUD is expanded
 * while the panel shows. Written in Java so that Kotlin callers may use both hud.panel and
 * hud.getViewState().
 */
public class HudView extends LayoutContainer {
    private final LandscapeHudView screen;
    private final HudPanel panel = new HudPanel();
    /** Fired when the HUD expands or collapses. */
    public final EventSignal<Object> expansionSignal = new EventSignal<>();
    /** Fired when the HUD's size, or its shown size (as it hides or shows), changes. */
    public final EventSignal<Object> sizeSignal = new EventSignal<>();
    private boolean controlsEnabled = true;
    private boolean locked;
    private float topMargin;
    private boolean sizeLocked;

    public HudView(LandscapeHudView screen) {
        this.screen = screen;
        // Hidden, the HUD shows only its temperature row, and shown, all of it: its shown size
        // changes with the panel, so sizeSignal tells of it too (the swipe tutorial moves on then).
        panel.getOnChange().add(value -> {
            expansionSignal.dispatch(this);
            sizeSignal.dispatch(this);
            screen.invalidate();
        });
    }

    public HudPanel getPanel() {
        return panel;
    }

    public HudPanel getViewState() {
        return panel;
    }

    public boolean isOpen() {
        return panel.getMode() == 0;
    }

    public boolean isExpanded() {
        return isOpen();
    }

    /** Shows a HUD that was hidden, and stores it shown (swiped down). */
    public void showHud() {
        panel.setState(0);
        store(true);
        // The hide drag's fold is not stored (InspectorController's foldDragListener), and off phones
        // the stored inspector is not put back on its own: the reveal shows it as stored.
        if (!Platform.isPhone()) screen.getInspectorFolderController().getInspectorView().setFullShown(UiOptions.Hud.inspector.isVisible());
    }

    /** Hides the HUD (a drag upwards on the weather), and stores it hidden (swiped up). */
    public void hideHud() {
        panel.setState(1);
        store(false);
    }

    /** Options are written on the model's (worker) thread. */
    private static void store(boolean visible) {
        PlatformKt.getWorkerThread().post(() -> {
            UiOptions.hud.setVisible(visible);
            if (visible) GeneralOptions.INSTANCE.setWasHudSwipedDown(true);
            else GeneralOptions.INSTANCE.setWasHudSwipedUp(true);
            return null;
        });
    }

    public void revealHud() {
        showHud();
    }

    /** Locked while the HUD's controls are disabled, until the tutorial is complete. */
    public boolean isLocked() {
        return locked;
    }

    public boolean getControlsEnabled() {
        return controlsEnabled;
    }

    public void setControlsEnabled(boolean value) {
        if (controlsEnabled == value) return;
        controlsEnabled = value;
        locked = !value;
        setInteractive(value);
        screen.invalidate();
    }

    /** Where the HUD's content starts, below the bars at its top. */
    public float getTopMargin() {
        return topMargin;
    }

    public void setTopMargin(float value) {
        topMargin = value;
    }

    public void setContentTop(float value) {
        setTopMargin(value);
    }

    public DefaultConfig getTopBar() {
        return screen.getTopBar();
    }

    /** While locked, only the screen's layout sizes the HUD (through setSize). */
    public boolean isSizeLocked() {
        return sizeLocked;
    }

    public void setSizeLocked(boolean value) {
        sizeLocked = value;
    }

    @Override
    public void setSize(float newWidth, float newHeight) {
        boolean changed = newWidth != getWidth() || newHeight != getHeight();
        super.setSize(newWidth, newHeight);
        if (changed) sizeSignal.dispatch(this);
    }
}
