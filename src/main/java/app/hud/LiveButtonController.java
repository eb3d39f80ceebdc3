package app.hud;

import animation.FloatTween;
import app.anim.XPropertyKt;
import i18n.Strings;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.Button2;
import rs.lib.mp.time.Moment;

/**
 * The HUD's "Live" button: it slides in (to visibleX) while the main moment is away from the
 * present time and slides out (to hiddenX) while the moment is live; pressing it animates the
 * moment back to live time.
 */
public class LiveButtonController {
    private final LandscapeHudView screen;
    private final Button2 view = new Button2();
    private final FloatTween tween;
    private int visibleX;
    private int hiddenX;
    private boolean placed;

    private final EventListener<Event> momentListener = value -> update();
    private final EventListener<Event> actionListener = value -> goLive();

    public LiveButtonController(LandscapeHudView screen) {
        this.screen = screen;
        view.name = "yo-live-button";
        view.setup();
        view.setText(Strings.translate("Live"));
        view.setInteractive(true);
        view.getActionEvent().add(actionListener);
        tween = XPropertyKt.xProperty(view);
        tween.setDuration(300);
        getMoment().changeEvent.add(momentListener);
    }

    private void goLive() {
        screen.getWin().getMomentController().goLive();
    }

    private Moment getMoment() {
        return screen.getWin().getGlModel().getMomentModel().moment;
    }

    public Button2 getView() {
        return view;
    }

    /** The button's shown part, whose width places it at the screen's edge. */
    public Button2 getIndicator() {
        return view;
    }

    public int getVisibleX() {
        return visibleX;
    }

    public void setVisibleX(int value) {
        visibleX = value;
    }

    public int getHiddenX() {
        return hiddenX;
    }

    public void setHiddenX(int value) {
        hiddenX = value;
    }

    public boolean isShown() {
        return !getMoment().isLive() && screen.getLayoutMode() == 0;
    }

    /** Moves the button to where the moment wants it: at once the first time, else animated. */
    public void update() {
        float x = isShown() ? visibleX : hiddenX;
        if (!placed) {
            placed = true;
            view.setX(x);
            return;
        }
        if (view.getX() == x) return;
        tween.setTarget(x);
        tween.start();
    }

    public void updateLayout() {
        update();
    }

    public void dispose() {
        tween.dispose();
        getMoment().changeEvent.remove(momentListener);
        view.getActionEvent().remove(actionListener);
    }
}
