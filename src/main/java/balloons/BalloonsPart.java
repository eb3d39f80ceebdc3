/*
 * Keeps at most one balloon alive, driven by the landscape ticker. Each tick either moves the live
 * balloon upward and sideways with the wind, or counts down the wait before the next balloon. A
 * balloon is removed once it is above -200 scaled pixels, and a new wait of 20 to 120 seconds is
 * then drawn. Ticking follows the play state: doAttach and doPlay hook the listener, and doDetach
 * unhooks it and drops the balloon.
 */
package balloons;

import app.render.Vector2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import yo.lib.mp.gl.landscape.core.LandscapePart;

/**
 * Hot-air balloons over a landscape: on calm dry days one now and then rises from the ground line,
 * drifts with the wind and leaves above the sky. The x where it starts comes from the
 * [XProvider]: by default a random x in [range] (vector units), else in [point] plus the area
 * width, else in the part's width. Written in Java so that Kotlin callers may use both
 * part.width and part.setWidth(v).
 */
public class BalloonsPart extends LandscapePart {
    /** Gives the x (in view pixels) where the next balloon starts. */
    public static class XProvider {
        protected final BalloonsPart part;

        public XProvider(BalloonsPart part) {
            this.part = part;
        }

        /**
         * range wins when set. For example, with x=100, y=300, scale 2 and a random 0.5, the
         * result is (100 + 200·0.5)·2 = 400. Otherwise the point's x is scaled, but the width
         * added to it is used unscaled.
         */
        public float computeX() {
            float scale = part.getView().getVectorScale();
            if (part.range != null) {
                return (part.range.getX() + (part.range.getY() - part.range.getX()) * (float) Math.random()) * scale;
            }
            float x0 = part.point != null ? part.point.getX() * scale : 0f;
            // NaN marks an unset width. areaWidth is preferred over width, and the view's land
            // width is the last fallback.
            float width = !Float.isNaN(part.areaWidth) ? part.areaWidth : part.width;
            if (Float.isNaN(width)) width = part.getView().getLandWidth();
            return x0 + width * (float) Math.random();
        }
    }

    private static final float MAX_WIND_SPEED = 5f;
    private static final long MIN_DELAY_MS = 20000;
    private static final long MAX_DELAY_MS = 120000;
    private static final float RISE_SPEED = 0.012f;

    public XProvider xProvider = new XProvider(this);
    public Vector2 point = null;
    public Vector2 range = null;
    public float spawnY = Float.NaN;
    private float width = Float.NaN;
    private float areaWidth = Float.NaN;
    private float groundY = Float.NaN;
    private float baseY = Float.NaN;
    private DisplayObject balloon = null;
    /**
     * A value of -1 means no wait has been drawn yet, and tick draws one lazily.
     */
    private long delayMs = -1;

    private final EventListener<Event> onTick = e -> tick(getContext().getTicker().deltaTime);

    public BalloonsPart(String path, String anchor) {
        super(path, anchor);
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float value) {
        width = value;
    }

    public void setAreaWidth(float value) {
        areaWidth = value;
    }

    public void setGroundY(float value) {
        groundY = value;
    }

    public void setBaseY(float value) {
        baseY = value;
    }

    private boolean isGoodWeather() {
        // Night, any precipitation, or a wind speed of magnitude 5 or more blocks a spawn.
        if (getContext().isNight()) return false;
        if (getContext().getWeather().sky.precipitation.have()) return false;
        return Math.abs(getContext().getWindSpeed()) < MAX_WIND_SPEED;
    }

    private void scheduleNext() {
        // For example, a random 0.25 gives 20000 + 100000·0.25 = 45000 ms.
        delayMs = MIN_DELAY_MS + (long) ((MAX_DELAY_MS - MIN_DELAY_MS) * Math.random());
    }

    private float startY() {
        // The first of spawnY, groundY and baseY that is not NaN is used, and the land height
        // comes last.
        if (!Float.isNaN(spawnY)) return spawnY;
        if (!Float.isNaN(groundY)) return groundY;
        if (!Float.isNaN(baseY)) return baseY;
        return getView().getLandHeight();
    }

    private void spawn() {
        DisplayObject dob = buildDobForKeyOrNull("BalloonSymbol");
        // Without the symbol, nothing is added and balloon stays null, so tick keeps counting
        // waits.
        if (dob == null) return;
        dob.setX(xProvider.computeX());
        dob.setY(startY());
        getContainer().addChild(dob);
        balloon = dob;
    }

    private void removeBalloon() {
        DisplayObject dob = balloon;
        if (dob == null) return;
        // The field is cleared before disposal, so no later tick touches a disposed object.
        balloon = null;
        DisplayObjectContainer parent = dob.parent;
        if (parent != null) parent.removeChild(dob);
        dob.dispose();
    }

    private void tick(long deltaMs) {
        DisplayObject dob = balloon;
        float scale = getView().getVectorScale();
        if (dob != null) {
            // Speeds are per millisecond. At scale 1, a 1000 ms tick raises the balloon 12 px, and
            // a wind of 5 moves it 10 px; negative wind moves it left.
            dob.setY(dob.getY() - RISE_SPEED * scale * deltaMs);
            dob.setX(dob.getX() + getContext().getWindSpeed() * 0.002f * scale * deltaMs);
            if (dob.getY() < -200 * scale) {
                removeBalloon();
                scheduleNext();
            }
            return;
        }
        if (delayMs < 0) scheduleNext();
        delayMs -= deltaMs;
        if (delayMs > 0) return;
        // Weather is checked only when the wait runs out. Bad weather draws a full new wait
        // instead of retrying on every tick.
        if (isGoodWeather()) {
            spawn();
        } else {
            scheduleNext();
        }
    }

    @Override
    protected void doAttach() {
        scheduleNext();
        if (isPlay()) getContext().getTicker().tickEvent.addListener(onTick);
    }

    @Override
    protected void doPlay(boolean play) {
        // The listener is removed first, so repeated doPlay(true) calls never add it twice.
        getContext().getTicker().tickEvent.removeListener(onTick);
        if (play) getContext().getTicker().tickEvent.addListener(onTick);
    }

    @Override
    protected void doDetach() {
        getContext().getTicker().tickEvent.removeListener(onTick);
        removeBalloon();
    }
}
