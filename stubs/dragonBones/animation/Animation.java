// Stand-in for the DragonBones runtime's animation player (an outside skeletal-animation engine
// that no registry serves): with no key frames it only keeps the clip's time, a clip lasting
// CLIP_LENGTH_MS; each loop sends "loopComplete", and the end of a counted play "complete".
// Written in Java so that Kotlin callers may use both animation.timeScale and setTimeScale(v).
package dragonBones.animation;

import dragonBones.Armature;
import dragonBones.events.AnimationEvent;

public class Animation {
    public static final float CLIP_LENGTH_MS = 1000f;

    private final Armature armature;
    private float timeScale = 1f;
    private String lastAnimationName;
    private boolean playing;
    private float position;
    private int playTimes;
    private int loops;

    public Animation(Armature armature) {
        this.armature = armature;
    }

    public float getTimeScale() {
        return timeScale;
    }

    public void setTimeScale(float value) {
        timeScale = value;
    }

    public String getLastAnimationName() {
        return lastAnimationName;
    }

    /** The name of the animation this state plays. */
    public String getName() {
        return getLastAnimationName();
    }

    public boolean isPlaying() {
        return playing;
    }

    /** The state of the clip that plays now (this player, as it plays one clip at a time). */
    public Animation getState() {
        return lastAnimationName != null ? this : null;
    }

    public void gotoAndPlay(String name) {
        gotoAndPlay(name, 0);
    }

    public void gotoAndPlay(String name, int playTimes) {
        lastAnimationName = name;
        position = 0f;
        loops = 0;
        this.playTimes = playTimes;
        playing = true;
    }

    public void gotoAndStop(String name) {
        gotoAndStop(name, 0f);
    }

    public void gotoAndStop(String name, float time) {
        lastAnimationName = name;
        position = time * 1000;
        playing = false;
    }

    public void play() {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void advanceTime(long deltaMs) {
        if (!playing) return;
        position += deltaMs * timeScale;
        while (playing && position >= CLIP_LENGTH_MS) {
            position -= CLIP_LENGTH_MS;
            loops++;
            if (playTimes > 0 && loops >= playTimes) {
                playing = false;
                position = CLIP_LENGTH_MS;
                armature.dispatchEvent(new AnimationEvent(AnimationEvent.COMPLETE, lastAnimationName));
                return;
            }
            armature.dispatchEvent(new AnimationEvent(AnimationEvent.LOOP_COMPLETE, lastAnimationName));
        }
    }
}
