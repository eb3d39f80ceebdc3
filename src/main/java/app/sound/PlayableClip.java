package app.sound;

import audio.SoundLoadTask;

/**
 * A sound clip that can be played, stopped and paused, with its volume (0..1), pan (-1 left to 1
 * right), loop count (-1 for ever) and playback rate. Subclasses play it (doPlay, doStop and the
 * change hooks) and load it with the task that createLoadTask makes on first use. Written in Java
 * so that Kotlin callers may use both clip.volume and clip.setVolume(v).
 */
public abstract class PlayableClip {
    private float volume = 1f;
    private float pan = 0f;
    private int loop = 0;
    private float rate = 1f;
    private boolean paused;
    private boolean disposed;
    private boolean singleInstance;
    private boolean poolOwner;
    private SoundLoadTask loadTask;

    public float getVolume() {
        return volume;
    }

    public void setVolume(float value) {
        if (volume == value) return;
        volume = value;
        doVolumeChange(value);
    }

    public float getPan() {
        return pan;
    }

    public void setPan(float value) {
        if (pan == value) return;
        pan = value;
        doPanChange(value);
    }

    public int getLoop() {
        return loop;
    }

    public void setLoop(int value) {
        loop = value;
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float value) {
        rate = value;
    }

    /** The same as isPaused, for callers that read it as "paused". */
    public boolean getPaused() {
        return paused;
    }

    /** The loop count under the name some callers set it by: -1 loops for ever. */
    public void setLoopCount(int value) {
        setLoop(value);
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean value) {
        if (paused == value) return;
        paused = value;
        doPauseChange(value);
    }

    /** Applies the clip's volume, pan and pause state to the sound as it plays now. */
    public void update() {
        doVolumeChange(volume);
        doPanChange(pan);
        doPauseChange(paused);
    }

    public boolean isDisposed() {
        return disposed;
    }

    public boolean isSingleInstance() {
        return singleInstance;
    }

    public void setSingleInstance(boolean value) {
        singleInstance = value;
    }

    /** True when the clip owns its player, which it then releases on dispose. */
    public boolean isPoolOwner() {
        return poolOwner;
    }

    public void setPoolOwner(boolean value) {
        poolOwner = value;
    }

    public SoundLoadTask getLoadTask() {
        if (loadTask == null) loadTask = createLoadTask();
        return loadTask;
    }

    public void play() {
        if (disposed) return;
        doPlay();
    }

    public void start() {
        play();
    }

    public void stop() {
        if (disposed) return;
        doStop();
    }

    /** Back to the start: a stopped clip plays again from its beginning. */
    public void rewind() {
        stop();
    }

    public void dispose() {
        disposed = true;
    }

    protected abstract SoundLoadTask createLoadTask();

    protected abstract void doPlay();

    protected abstract void doStop();

    protected void doVolumeChange(float volume) {
    }

    protected void doPanChange(float pan) {
    }

    protected void doPauseChange(boolean paused) {
    }
}
