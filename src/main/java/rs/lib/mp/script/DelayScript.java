package rs.lib.mp.script;

/**
 * A script that finishes when its delay (in ms) has passed, counting only the ticks it plays.
 * Written in Java so that Kotlin callers may use both script.delay and script.setDelay(ms).
 */
public class DelayScript extends Script {
    private long delay;
    private long elapsed;

    public DelayScript(long delay) {
        this.delay = delay;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long value) {
        delay = value;
    }

    @Override
    protected void doStart() {
        elapsed = 0;
    }

    @Override
    protected void doTick(long delta) {
        elapsed += delta;
        if (elapsed >= delay) {
            finish();
        }
    }
}
