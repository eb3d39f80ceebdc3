package landscape;

import app.season.decor.SeasonDecorController;
import app.sound.SoundHandle;
import app.time.FrameTicker;
import java.util.HashMap;
import java.util.Map;
import kotlin.jvm.functions.Function0;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.EventSignal;
import rs.lib.mp.pixi.MpPixiRenderer;
import rs.lib.mp.pixi.PixiStage;
import rs.lib.mp.task.Task2;
import rs.lib.mp.thread.ThreadController;
import sound.SoundManager;
import yo.lib.mp.gl.sound.SoundContext;
import yo.lib.gl.stage.YoGLSurfaceView;
import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.moment.MomentDay;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.location.moment.MomentModelDelta;
import yo.lib.mp.model.weather.MomentWeather;
import rs.lib.mp.time.Moment;
import yo.lib.mp.model.location.moment.MomentAstro;

/**
 * What every landscape part reads from: the renderer, the moment model (time, place, weather,
 * sun), the sound manager and the frame ticker. Changes of the moment model are gathered into a
 * {@link LandscapeContextDelta} and told through {@link #getOnChange()} once per {@link #apply()}.
 * It also computes the light and air colour transforms of the parts from the sun's elevation and
 * their distance. Written in Java so that Kotlin callers may use both context.moment and
 * context.getMoment().
 */
public class LandscapeContext {
    public static final String GROUND = "ground";
    public static final String LIGHT = "light";
    public static final String SNOW = "snow";

    /** Distance in meters at which the air covers a part completely. */
    private static final float AIR_DISTANCE = 4000f;

    private final MpPixiRenderer renderer;
    private final MomentModel momentModel;
    private final SoundManager soundManager;
    private final FrameTicker ticker = new FrameTicker();
    private final EventSignal<DeltaEvent> onChange = new EventSignal<>();
    private final SceneFactories sceneFactories = new SceneFactories();
    /** The client that shows the landscape ("Window", "Wallpaper"), for the log. */
    public String name;
    /** How the view clips the landscape: "clip" keeps it inside the view's bounds. */
    public String clipMode;
    private LandscapeContextDelta delta;
    private SoundHandle soundHandle;
    private SeasonDecorController holidays;
    private SnowState snowState;
    private final Option lanternOption = new Option();
    private final Option decorOption = new Option() {
        @Override
        public boolean isEnabled() { return decorVisible; }

        @Override
        public void setEnabled(boolean value) { setDecorVisible(value); }
    };
    private SoundContext soundContext;
    private final Population population = new Population();
    private YoGLSurfaceView glView;
    private PelsaLixModel pelsaLixModel = new PelsaLixModel(null);
    private boolean landscapeLoaded;
    private boolean play;
    private boolean parallaxEnabled = true;
    private boolean magicParallaxEnabled;
    private boolean haveFunEnabled = true;
    private boolean interactive = true;
    private float medMaskPercent;
    /** The size of the screen that the landscape is shown on, set when a controller attaches. */
    public int screenWidth;
    public int screenHeight;
    /** The render quality that the view asks for. */
    public int quality;
    private boolean antialias;
    private int inputProfile;
    private float landscapeTop;
    private float bottomPadding;
    private boolean disposed;
    private boolean introAnimationDisabled;
    private boolean reloading;
    private boolean decorVisible = true;
    private final TaskTracker taskTracker = new TaskTracker();

    /** Sun elevation in degrees, read from the moment model when the light changes. */
    private float sunElevation = 90f;

    private final EventListener<DeltaEvent> onMomentModelChange = event -> {
        MomentModelDelta d = (MomentModelDelta) event.delta;
        LandscapeContextDelta delta = requestDelta();
        delta.momentModelDelta = d;
        if (d.all || d.location != null) {
            delta.all = true;
        }
        if (d.all || d.weather) {
            delta.weather = true;
            delta.wind = true;
        }
        if (d.all || d.astro || d.moment) {
            delta.light = true;
            delta.timeChanged = true;
        }
        if (d.all || d.day) {
            delta.day = true;
            delta.season = true;
        }
        apply();
    };

    public LandscapeContext(MpPixiRenderer renderer, MomentModel momentModel, SoundManager soundManager) {
        this.renderer = renderer;
        this.momentModel = momentModel;
        this.soundManager = soundManager;
        momentModel.onChange.addListener(onMomentModelChange);
        readLight();
    }

    /** The delta of the next {@link #apply()}; parts that change the context mark it here. */
    public LandscapeContextDelta requestDelta() {
        if (delta == null) {
            delta = new LandscapeContextDelta();
        }
        return delta;
    }

    /** Tells the gathered change, if any, to the listeners of {@link #getOnChange()}. */
    public void apply() {
        LandscapeContextDelta d = delta;
        if (d == null || disposed) return;
        delta = null;
        if (d.all || d.light) {
            readLight();
        }
        onChange.dispatch(new DeltaEvent("change", d));
    }

    /** A full update: every part reads everything again. */
    public void invalidateAll() {
        requestDelta().all = true;
        apply();
    }

    private void readLight() {
        MomentAstro astro = momentModel.astro;
        try {
            astro.apply();
            sunElevation = (float) astro.getSunMoonState().getSun().getElevation();
        } catch (RuntimeException e) {
            // no place yet: the astro state is not computed, the light stays as it was
        }
    }

    public float getSunElevation() {
        return sunElevation;
    }

    public void setSunElevation(float value) {
        sunElevation = value;
    }

    public boolean isNight() {
        return sunElevation < 0;
    }

    private final LightState lightState = new LightState();

    /** The light of the landscape, under the name some callers read it by. */
    public final LightState lighting = lightState;

    /** Whether the lamps of the landscape are lit. */
    public LightState getLightState() {
        return lightState;
    }

    public class LightState {
        /** Lamps are on from dusk (the sun 2 degrees below the horizon) to dawn. */
        public boolean isOn() {
            return sunElevation < -2f;
        }

        public boolean isLightsOn() {
            return isOn();
        }

        public int getColor() {
            return getRgb();
        }

        /** The colour (RGB) that the sun's light gives the ground now. */
        public int getRgb() {
            float[] ct = new float[8];
            updateColorTransform(ct, Float.NaN, GROUND);
            int r = Math.round(Math.min(1f, ct[0]) * 255);
            int g = Math.round(Math.min(1f, ct[1]) * 255);
            int b = Math.round(Math.min(1f, ct[2]) * 255);
            return (r << 16) | (g << 8) | b;
        }
    }

    /**
     * Share of the daylight, 1 with the sun 6 degrees above the horizon or higher, 0 with it 12
     * degrees below or lower, linear in between.
     */
    public float getDaylight() {
        float v = (sunElevation + 12f) / 18f;
        return Math.max(0f, Math.min(1f, v));
    }

    /** The colour of the air at this moment, that far parts fade into. */
    public int getAirColor() {
        return interpolateColor(0x1e2838, 0xc4d8ec, getDaylight());
    }

    /**
     * Fills the colour transform (multipliers r, g, b, a, then offsets r, g, b, a) of a part at the
     * given distance in meters. "ground" is lit by the sun and darkens at night; "snow" darkens
     * less; "light" shines by itself and is only covered by the air. A NaN distance means no air.
     */
    public void updateColorTransform(float[] ct, float distance, String kind) {
        float daylight = getDaylight();
        float brightness;
        if (LIGHT.equals(kind)) {
            brightness = 1f;
        } else if (SNOW.equals(kind)) {
            brightness = 0.4f + 0.6f * daylight;
        } else {
            brightness = 0.25f + 0.75f * daylight;
        }
        // twilight warms the light of the sun a little
        float warm = LIGHT.equals(kind) ? 0f : Math.max(0f, 1f - Math.abs(sunElevation) / 6f) * 0.15f;
        float r = brightness;
        float g = brightness * (1f - warm * 0.5f);
        float b = brightness * (1f - warm);
        float air = Float.isNaN(distance) ? 0f : Math.max(0f, Math.min(1f, distance / AIR_DISTANCE)) * 0.6f;
        int airColor = getAirColor();
        ct[0] = r * (1f - air);
        ct[1] = g * (1f - air);
        ct[2] = b * (1f - air);
        ct[3] = 1f;
        ct[4] = ((airColor >> 16) & 0xff) / 255f * air;
        ct[5] = ((airColor >> 8) & 0xff) / 255f * air;
        ct[6] = (airColor & 0xff) / 255f * air;
        ct[7] = 0f;
    }

    public void updateColorTransform(float[] ct, float distance) {
        updateColorTransform(ct, distance, GROUND);
    }

    // The other names that callers use for the same operation.
    public void computeColorTransform(float[] ct, float distance, String kind) { updateColorTransform(ct, distance, kind); }
    public void computeColorTransform(float[] ct, float distance) { updateColorTransform(ct, distance, GROUND); }
    public void findColorTransform(float[] ct, float distance, String kind) { updateColorTransform(ct, distance, kind); }
    public void findColorTransform(float[] ct, float distance) { updateColorTransform(ct, distance, GROUND); }
    public void fillColorTransform(float[] ct, float distance, String kind) { updateColorTransform(ct, distance, kind); }
    public void fillColorTransform(float[] ct, float distance) { updateColorTransform(ct, distance, GROUND); }
    public void applyDistanceColorTransform(float[] ct, float distance, String kind) { updateColorTransform(ct, distance, kind); }
    public void applyLightTransform(float[] ct, float distance, String kind) { updateColorTransform(ct, distance, kind); }
    public void applyColorTransform(float[] ct, float distance) { updateColorTransform(ct, distance, GROUND); }
    public void applyColorTransform(float[] ct, float distance, String kind) { updateColorTransform(ct, distance, kind); }
    public static void updateTransform(LandscapeContext context, float[] ct, float distance) { context.updateColorTransform(ct, distance, GROUND); }
    public static void updateColorTransform(LandscapeContext context, float[] ct, float distance) { context.updateColorTransform(ct, distance, GROUND); }
    /** The tint of snow in the air ("air_snow"): lit as snow is. */
    public void fillTint(float[] ct, float distance, String kind) { updateColorTransform(ct, distance, "air_snow".equals(kind) ? SNOW : kind); }
    public static void computeColorTransform(LandscapeContext context, float[] ct, float distance) { context.updateColorTransform(ct, distance, GROUND); }
    public void applyDistanceColorTransform(float[] ct, float distance) { updateColorTransform(ct, distance, GROUND); }

    private static int interpolateColor(int c1, int c2, float t) {
        int r = Math.round(((c1 >> 16) & 0xff) * (1 - t) + ((c2 >> 16) & 0xff) * t);
        int g = Math.round(((c1 >> 8) & 0xff) * (1 - t) + ((c2 >> 8) & 0xff) * t);
        int b = Math.round((c1 & 0xff) * (1 - t) + (c2 & 0xff) * t);
        return (r << 16) | (g << 8) | b;
    }

    /** The colours that water takes from the air: far water fades into the air's colour. */
    public final WaterColors waterColors = new WaterColors();

    public class WaterColors {
        public int getBaseColor() {
            return getAirColor();
        }

        /** How much of the air's colour covers water at the distance in meters, 0..0.6. */
        public float fade(float distance) {
            return Float.isNaN(distance) ? 0f : Math.max(0f, Math.min(1f, distance / AIR_DISTANCE)) * 0.6f;
        }
    }

    /** A colour veil over the landscape's water; none shows unless one is set. */
    public final Overlay overlay = new Overlay();

    public static class Overlay {
        private boolean visible;
        private float level;

        public boolean isVisible() {
            return visible;
        }

        /** Its opacity, 0..1. */
        public float level() {
            return level;
        }
    }

    /** The fog of the weather, if it has mist or fog. */
    public Fog getFog() {
        return fog;
    }

    private final Fog fog = new Fog();

    private final SkyColors skyColors = new SkyColors();

    public SkyColors getSkyColors() {
        return skyColors;
    }

    /** The colours of the sky that do not follow the sun. */
    public static class SkyColors {
        /** The grey of an overcast sky at the horizon, as the overcast veil of the sky shows it. */
        public int overcast = 0xb8bcc0;
    }

    public class Fog {
        /** The fog's colour (ARGB) at a distance in meters; alpha 0 when there is none. */
        public int getColor(float distance) {
            String type = momentModel.weather.sky.mist.type;
            if (type == null || type.isEmpty() || "no".equals(type)) return getAirColor();
            int alpha = Math.round(255 * environment.FogModel.evaluate(distance));
            return (alpha << 24) | getAirColor();
        }
    }

    /** Wind speed in m/s, NaN when the weather gives none. */
    public float getWindSpeed() {
        return momentModel.weather.wind.speed.getValue();
    }

    public float windSpeed() {
        return getWindSpeed();
    }

    /** Wind speed in m/s, 0 when the weather gives none. */
    public float getWindValue() {
        float speed = getWindSpeed();
        return Float.isNaN(speed) ? 0f : speed;
    }

    public MomentDay getLandscapeInfo() { return momentModel.day; }
    public MomentWeather getWeatherInfo() { return momentModel.weather; }

    /** The air between the viewer and far things: how far one sees, and its colour. */
    public final Atmosphere atmosphere = new Atmosphere();

    public class Atmosphere {
        /** In meters: the weather's visibility, 50 km when unlimited or not given. */
        public float getVisibility() {
            float distance = momentModel.weather.visibility.resolveDistance();
            return Float.isNaN(distance) ? 50000f : distance;
        }

        public int getFogColor() {
            return getAirColor();
        }
    }

    public void setPlay(boolean value) {
        if (play == value) return;
        play = value;
        ticker.setRunning(value);
    }

    public boolean isPlay() {
        return play;
    }

    public void release() {
        disposed = true;
        if (thunder != null) {
            thunder.dispose();
            thunder = null;
        }
        momentModel.onChange.removeListener(onMomentModelChange);
        ticker.stop();
        if (soundHandle != null) {
            soundHandle.release();
            soundHandle = null;
        }
        if (holidays != null) {
            holidays.dispose();
            holidays = null;
        }
        if (snowState != null) {
            snowState.dispose();
            snowState = null;
        }
        if (soundContext != null) {
            soundContext.dispose();
            soundContext = null;
        }
    }

    public void dispose() {
        release();
    }

    /** The colour of the sky now (RGB), as the rain reads it: the colour of the air. */
    public final SkyColor skyColor = new SkyColor();

    public SkyColor getSkyColor() {
        return skyColor;
    }

    public class SkyColor {
        public int value() {
            return getAirColor();
        }
    }

    /** What lies behind the landscape, as its reflection is tinted: the colour of the air (RGB). */
    public final BackgroundInfo backgroundInfo = new BackgroundInfo();

    public BackgroundInfo getBackgroundInfo() {
        return backgroundInfo;
    }

    public class BackgroundInfo {
        public int getColor() {
            return getAirColor();
        }
    }

    /** The moment model under the names the sky's rainbow reads it by. */
    public MomentModel getDayState() { return momentModel; }
    public MomentAstro sunMoonModel() { return momentModel.astro; }

    public MomentAstro getAstroModel() { return momentModel.astro; }
    public MomentWeather momentWeather() { return momentModel.weather; }

    /** How much the air covers light from that far (meters), 0 to 0.6: see updateColorTransform. */
    public final LightProvider lightProvider = new LightProvider();

    public LightProvider getLightProvider() {
        return lightProvider;
    }

    public class LightProvider {
        public float getLightFactor(float distance) {
            return Math.max(0f, Math.min(1f, distance / AIR_DISTANCE)) * 0.6f;
        }
    }

    /** Whether the landscape shows its sky; a landscape without one turns it off. */
    private boolean skyActive = true;

    public boolean isSkyActive() { return skyActive; }

    public void setSkyActive(boolean value) { skyActive = value; }

    /** The wind speed (m/s) under the name the flags read it by. */
    public float getWind() { return getWindSpeed(); }

    /** The moment's day (its notable dates) under the name the flags read it by. */
    public MomentModel getCalendar() { return momentModel; }

    /** A flag may rise on its pole, as the intro animations may play. */
    public boolean isRiseEnabled() { return !introAnimationDisabled; }

    /** The state of the fires (chimney smoke) of the landscape. */
    public final FireState fireState = new FireState();

    public FireState getFireState() {
        return fireState;
    }

    public class FireState {
        /**
         * Active while the moment is not live (moved through time by the user): the fires then
         * change at once, without fading.
         */
        public boolean isActive() {
            return !momentModel.moment.isLive();
        }
    }

    private bolt.Thunder thunder;

    /** The lightning of a thunderstorm, made on the first call. */
    public bolt.Thunder getThunder() {
        if (thunder == null) {
            thunder = new bolt.Thunder(this);
        }
        return thunder;
    }

    /** The lanterns light up at night while this is on. */
    public Option getLanternOption() { return lanternOption; }

    /** The holiday decorations, the same switch as decorVisible. */
    public Option getDecorOption() { return decorOption; }

    /** The day's season (seasonId, isWinter). */
    public MomentDay getSeason() { return momentModel.day; }

    /** Whether snow lies on the ground now, made on first use. */
    public SnowState getSnowState() {
        if (snowState == null) {
            snowState = new SnowState(this);
        }
        return snowState;
    }

    /** The holiday decorations that show now (garlands, snowman), made on first use. */
    public SeasonDecorController getHolidays() {
        if (holidays == null) {
            holidays = new SeasonDecorController(this);
        }
        return holidays;
    }

    /** What the sounds of the landscape share: its sound manager, the sun, season and weather. */
    public SoundContext getSoundContext() {
        if (soundContext == null) {
            soundContext = new SoundContext(soundManager, this);
        }
        return soundContext;
    }

    public Population getPopulation() { return population; }

    /** Whether the location's country is known, so that its Easter (Western or Orthodox) is too. */
    public boolean isEasterDefinite() {
        yo.lib.mp.model.location.LocationInfo info = getLocation().getInfo();
        return info != null && info.getCountryId() != null;
    }

    /** The season of the landscape's day (seasonId). */
    public MomentDay landscapeInfo() { return momentModel.day; }

    /** The pool that the parts play their short sounds from. */
    public SoundHandle getSoundHandle() {
        if (soundHandle == null) {
            soundHandle = new SoundHandle(soundManager);
        }
        return soundHandle;
    }

    public MpPixiRenderer getRenderer() { return renderer; }
    public PixiStage getStage() { return renderer.getStage(); }
    public SoundManager getSoundManager() { return soundManager; }
    public FrameTicker getTicker() { return ticker; }
    public EventSignal<DeltaEvent> getOnChange() { return onChange; }
    public EventSignal<DeltaEvent> getChangeEvent() { return onChange; }
    public EventSignal<DeltaEvent> getDeltaSignal() { return onChange; }
    public EventSignal<DeltaEvent> getOnDelta() { return onChange; }
    public EventSignal<DeltaEvent> getDeltaEvents() { return onChange; }
    public EventSignal<DeltaEvent> getStateEvent() { return onChange; }
    public boolean isLive() { return momentModel.moment.isLive(); }

    public ThreadController getThreadController() { return renderer.getThreadController(); }
    public SceneFactories getLandscapeRegistry() { return sceneFactories; }

    /** Height of the screen that the landscape shows in, above the bottom padding. */
    public float getAvailableHeight() {
        return renderer.getViewportHeight() - bottomPadding;
    }
    public MomentModel getMomentModel() { return momentModel; }
    public MomentModel getModel() { return momentModel; }
    public Moment getMoment() { return momentModel.moment; }
    public Location getLocation() { return momentModel.location; }
    public Location location() { return momentModel.location; }
    public MomentWeather getWeather() { return momentModel.weather; }
    public MomentWeather weather() { return momentModel.weather; }
    public MomentDay getDay() { return momentModel.day; }
    public MomentDay getSeasonInfo() { return momentModel.day; }
    public MomentAstro getAstro() { return momentModel.astro; }
    public SceneFactories getSceneFactories() { return sceneFactories; }
    public YoGLSurfaceView getGlView() { return glView; }
    public void setGlView(YoGLSurfaceView value) { glView = value; }
    public PelsaLixModel getPelsaLixModel() { return pelsaLixModel; }
    public void setPelsaLixModel(PelsaLixModel value) { pelsaLixModel = value; }
    public boolean getLandscapeLoaded() { return landscapeLoaded; }
    public void setLandscapeLoaded(boolean value) { landscapeLoaded = value; }
    public boolean isInteractive() { return interactive; }
    public void setInteractive(boolean value) { interactive = value; }
    public float getMedMaskPercent() { return medMaskPercent; }
    public void setMedMaskPercent(float value) { medMaskPercent = value; }
    public boolean isMedMaskEnabled() { return medMaskPercent > 0; }
    /** The chance, 0..1, that a man on the street wears a medical mask. */
    public float getMedMaskChance() { return medMaskPercent / 100f; }
    public int getInputProfile() { return inputProfile; }
    public void setInputProfile(int value) { inputProfile = value; }
    /** The input mode of the view: its input profile (4: the landscape takes no taps of its own). */
    public int getMode() { return inputProfile; }
    public float getLandscapeTop() { return landscapeTop; }
    public void setLandscapeTop(float value) { landscapeTop = value; }
    public float getBottomPadding() { return bottomPadding; }
    public void setBottomPadding(float value) { bottomPadding = value; }
    public boolean isHaveFunEnabled() { return haveFunEnabled; }
    /** Whether a landscape shown anew skips its short zoom-in. */
    public boolean isIntroAnimationDisabled() { return introAnimationDisabled; }
    public void setIntroAnimationDisabled(boolean value) { introAnimationDisabled = value; }
    public TaskTracker getTaskTracker() { return taskTracker; }
    /** Whether the landscape shown was just loaded again (e.g. after its files changed). */
    public boolean getReloading() { return reloading; }
    /** Whether the landscapes show their holiday decorations (garlands, snowman, pumpkins). */
    public boolean isDecorVisible() { return decorVisible; }
    public void setDecorVisible(boolean value) {
        if (decorVisible == value) return;
        decorVisible = value;
        requestDelta().season = true;
        apply();
    }
    public boolean isHolidayDecorationEnabled() { return decorVisible; }
    public void setReloading(boolean value) { reloading = value; }
    public boolean isMagicParallaxEnabled() { return magicParallaxEnabled; }

    public void setAntialias(boolean value) {
        antialias = value;
    }

    public boolean isParallaxEnabled() {
        return parallaxEnabled;
    }

    public void setParallaxEnabled(boolean value) {
        if (parallaxEnabled == value) return;
        parallaxEnabled = value;
        requestDelta().parallaxChanged = true;
        apply();
    }

    public void setMagicParallaxEnabled(boolean value) {
        if (magicParallaxEnabled == value) return;
        magicParallaxEnabled = value;
        requestDelta().parallaxChanged = true;
        apply();
    }

    public void setHaveFunEnabled(boolean value) {
        haveFunEnabled = value;
    }

    /**
     * The tasks that the landscapes run of their own (Landscape.startTask) and that have not
     * finished; a disabled tracker forgets them and takes no more.
     */
    /** How many people walk the landscape now, as its street reports them. */
    public static class Population {
        private int count;

        public int getCount() {
            return count;
        }

        public void setCount(int value) {
            count = value;
        }
    }

    public static class TaskTracker {
        private final java.util.ArrayList<Task2> tasks = new java.util.ArrayList<>();
        private boolean enabled = true;

        public void setEnabled(boolean value) {
            enabled = value;
            if (!value) tasks.clear();
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void add(Task2 task) {
            if (!enabled || task.isFinished()) return;
            tasks.add(task);
            task.onFinishSignal.addOnceListener(e -> tasks.remove(task));
        }

        public java.util.List<Task2> getTasks() {
            return tasks;
        }
    }

    /** A landscape option that the user turns on or off. */
    public static class Option {
        private boolean enabled = true;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean value) {
            enabled = value;
        }
    }

    /** The landscapes that this context can open, each made on request by its id. */
    public static class SceneFactories {
        private final Map<String, Function0<Landscape>> map = new HashMap<>();

        public Map<String, Function0<Landscape>> getMap() {
            return map;
        }

        public Map<String, Function0<Landscape>> getFactories() {
            return map;
        }

        public Landscape create(String id) {
            Function0<Landscape> f = map.get(id);
            return f == null ? null : f.invoke();
        }
    }
}
