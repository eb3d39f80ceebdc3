package wind;

import landscape.LandscapeContext;
import landscape.LandscapeContextDelta;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.EventSignal;

/**
 * The wind of a landscape: its speed in m/s from the context's weather (0 when the weather gives
 * none), told through changeEvent when it changes. Written in Java so that Kotlin callers may use
 * both wind.play and wind.setPlay(v).
 */
public class WindModel {
    public final EventSignal<Object> changeEvent = new EventSignal<>();
    private LandscapeContext context;
    private boolean play;
    private float speed = 0f;

    private final EventListener<DeltaEvent> onContextChange = event -> {
        LandscapeContextDelta delta = (LandscapeContextDelta) event.delta;
        if (delta.all || delta.weather || delta.wind) {
            update();
        }
    };

    public void setContext(LandscapeContext value) {
        if (context == value) return;
        if (context != null) {
            context.getOnChange().removeListener(onContextChange);
        }
        context = value;
        if (value != null) {
            value.getOnChange().addListener(onContextChange);
            update();
        }
    }

    public void attach(LandscapeContext value) {
        setContext(value);
    }

    private void update() {
        float v = context.getWindSpeed();
        if (Float.isNaN(v)) v = 0f;
        if (v == speed) return;
        speed = v;
        changeEvent.dispatch(this);
    }

    public float getSpeed() {
        return speed;
    }

    public float speed() {
        return speed;
    }

    public boolean getPlay() {
        return play;
    }

    public void setPlay(boolean value) {
        play = value;
    }

    public void setPlaying(boolean value) {
        setPlay(value);
    }

    public EventSignal<Object> getChanged() {
        return changeEvent;
    }

    public EventSignal<Object> getOnChange() {
        return changeEvent;
    }

    public void dispose() {
        setContext(null);
    }
}
