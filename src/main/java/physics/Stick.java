package physics;

import app.time.DelayTimer;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rs.lib.mp.event.Event;
import rs.lib.mp.pixi.DisplayObject;

/**
 * A stick fixed at its pivot that the wind sways: a damped spring on its angle, driven by the
 * wind strength (or a force applied to it), stepped by a timer while it plays and is active, with
 * its angle shown as the target's rotation. Written in Java so that Kotlin callers may use both
 * stick.maxForce and stick.setMaxForce(f).
 */
public class Stick {
    private static final long STEP_MS = 33;

    private final DisplayObject target;
    private final DelayTimer timer = new DelayTimer(STEP_MS);
    private final Function1<Event, Unit> onTick = e -> {
        step(STEP_MS / 1000f);
        return Unit.INSTANCE;
    };
    private String name;
    private float length = 10f;
    private float damping = 0.9f;
    private float speed = 8f;
    private float maxForce = Float.POSITIVE_INFINITY;
    private float wind;
    private float force;
    private float angle;
    private float velocity;
    private boolean play = true;
    private boolean active = true;
    private boolean running;

    public Stick(DisplayObject target) {
        this.target = target;
        timer.changeEvent.addFunction(onTick);
    }

    public DisplayObject getTarget() { return target; }
    public String getName() { return name; }
    public void setName(String value) { name = value; }
    public void setLength(float value) { length = value; }
    public void setDamping(float value) { damping = value; }
    /** How fast the stick swings back, the spring's stiffness. */
    public void setSpeed(float value) { speed = value; }
    public float getMaxForce() { return maxForce; }
    public void setMaxForce(float value) { maxForce = value; }

    /** The wind's push, e.g. StickUtil.windToStrength of the wind speed. */
    public void setWind(float value) {
        wind = value;
    }

    public void applyForce(float value) {
        force = Math.max(-maxForce, Math.min(maxForce, value));
    }

    public void setPlay(boolean value) {
        play = value;
        updateRunning();
    }

    public void setActive(boolean value) {
        active = value;
        updateRunning();
    }

    private void updateRunning() {
        boolean value = play && active;
        if (running == value) return;
        running = value;
        timer.setRunning(value);
    }

    /** Back at rest, straight. */
    public void reset() {
        angle = 0f;
        velocity = 0f;
        update(target);
    }

    /** One step of dt seconds: the spring pulls the angle back, the wind and the force push it. */
    public void step(float dt) {
        float push = (wind + force) / Math.max(1f, length);
        float acceleration = push - speed * angle;
        velocity = (velocity + acceleration * dt) * damping;
        angle += velocity * dt;
        update(target);
    }

    /** Shows the stick's angle (radians) as the rotation of the display object. */
    public void update(DisplayObject dob) {
        dob.setRotation(angle);
    }

    public float getAngle() {
        return angle;
    }

    public void dispose() {
        timer.setRunning(false);
        timer.changeEvent.removeFunction(onTick);
    }
}
