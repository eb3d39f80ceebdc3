package app.sound;

import sound.SoundManager;

/**
 * A long or looping sound of a scene that follows its manager's volume. It plays while it is
 * played (isPlay) and not paused; subclasses do the playing through setActive. Written in Java so
 * that Kotlin callers may use both sound.volume and sound.setVolume(v).
 */
public abstract class AmbientSound {
    public final SoundManager manager;
    private boolean play;
    private boolean paused;
    private boolean fading;

    public AmbientSound(SoundManager manager) {
        this.manager = manager;
    }

    /** A sound for the asset name (without its .ogg) in the manager's folder. */
    public static AmbientSound create(SoundManager manager, String name) {
        return new MediaPlayerSound(manager, manager.getAssetsPath() + "/" + name + ".ogg");
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean value) {
        if (play == value) return;
        play = value;
        setActive(play && !paused);
    }

    public void setPlaying(boolean value) {
        setPlay(value);
    }

    public void play() {
        setPlay(true);
    }

    public void stop() {
        setPlay(false);
    }

    public boolean getFading() {
        return fading;
    }

    /** A fading sound ends (the iceberg's crash sound, once the ships have met). */
    public void setFading(boolean value) {
        fading = value;
        if (value) stop();
    }

    public void setPaused(boolean value) {
        if (paused == value) return;
        paused = value;
        setActive(play && !paused);
    }

    public abstract void dispose();

    public abstract boolean isPlaying();

    /** Seconds played. */
    public abstract float getPosition();

    public abstract void load();

    public abstract void setActive(boolean value);

    public abstract void setLooping(boolean value);

    public abstract float getPan();

    public abstract void setPan(float value);

    public abstract boolean isEnabled();

    public abstract void setEnabled(boolean value);

    public abstract float getVolume();

    public abstract void setVolume(float value);
}
