package rs.lib.mp.script;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.EventSignal;

/**
 * A step of animated behaviour: started once, ticked while it runs, ended by finish() or cancel().
 * Both ends dispatch onFinishSignal and call onFinishCallback; a cancelled script reports
 * isCancelled there. A script may run one sub-script at a time, which follows its play state and
 * ticks with it.
 */
public class Script {

    /** Callback on finish (also after cancel). */
    public interface Callback {
        void onEvent(Script s);
    }

    public interface Listener extends Callback {
    }

    public interface FinishCallback extends Callback {
    }

    /** No nested class is named Event: subclasses use rs.lib.mp.event.Event under that name. */
    public static class ScriptEvent extends rs.lib.mp.event.Event {
        public final Script script;

        public ScriptEvent(String type, Script script) {
            super(type);
            this.script = script;
        }
    }

    public static class FinishEvent extends ScriptEvent {
        public FinishEvent(Script script) {
            super("finish", script);
        }
    }

    /** What the finish listeners receive. */
    public static class Result extends FinishEvent {
        public Result(Script script) {
            super(script);
        }
    }

    public final EventSignal<ScriptEvent> onStartSignal = new EventSignal<>();
    public final EventSignal<ScriptEvent> onFinishSignal = new EventSignal<>();
    public Callback onFinishCallback;
    /** Like onFinishCallback, for Kotlin callers that hand a function. */
    public kotlin.jvm.functions.Function1<Script, kotlin.Unit> onFinishCallbackFun;
    public String name;

    private boolean running;
    private boolean started;
    private boolean finished;
    private boolean cancelled;
    private boolean disposed;
    private boolean play = true;
    private boolean playSimulation;
    private Script subScript;
    /** When set, the script ticks itself on this ticker's frames while it runs. */
    private app.time.FrameTicker ticker;
    private final EventListener<rs.lib.mp.event.Event> onTickerTick = e -> tick(ticker.deltaTime);

    private final EventListener<ScriptEvent> onSubScriptFinish = new EventListener<ScriptEvent>() {
        @Override
        public void onEvent(ScriptEvent e) {
            e.script.onFinishSignal.removeListener(this);
            if (subScript == e.script) subScript = null;
        }
    };

    public boolean isRunning() {
        return running;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean value) {
        if (play == value) return;
        play = value;
        if (subScript != null) subScript.setPlay(value);
        doPlay(value);
    }

    public boolean isPlaySimulation() {
        return playSimulation;
    }

    public void setPlaySimulation(boolean value) {
        playSimulation = value;
    }

    public app.time.FrameTicker getTicker() {
        return ticker;
    }

    public void setTicker(app.time.FrameTicker value) {
        if (ticker == value) return;
        if (ticker != null && running) ticker.tickEvent.removeListener(onTickerTick);
        ticker = value;
        if (ticker != null && running) ticker.tickEvent.addListener(onTickerTick);
    }

    public Script getSubScript() {
        return subScript;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public void start() {
        if (running) throw new IllegalStateException("Script is already running, name=" + name);
        if (disposed) throw new IllegalStateException("Script is disposed, name=" + name);
        running = true;
        if (ticker != null) ticker.tickEvent.addListener(onTickerTick);
        started = true;
        finished = false;
        cancelled = false;
        onStartSignal.dispatch(new ScriptEvent("start", this));
        doStart();
    }

    /** Ends a running script; a second call does nothing. */
    public void finish() {
        if (!running) return;
        running = false;
        if (ticker != null) ticker.tickEvent.removeListener(onTickerTick);
        finished = true;
        Script sub = subScript;
        if (sub != null && sub.isRunning()) sub.cancel();
        subScript = null;
        doFinish();
        onFinishSignal.dispatch(new Result(this));
        Callback callback = onFinishCallback;
        if (callback != null) callback.onEvent(this);
        kotlin.jvm.functions.Function1<Script, kotlin.Unit> f = onFinishCallbackFun;
        if (f != null) f.invoke(this);
    }

    /** Stops a running script; the finish listeners hear of it with isCancelled true. */
    public void cancel() {
        if (!running) return;
        cancelled = true;
        doCancel();
        finish();
    }

    public void tick(long delta) {
        if (!running || !play) return;
        doTick(delta);
        Script sub = subScript;
        if (sub != null && sub.isRunning()) sub.tick(delta);
    }

    /** Starts s as the sub-script, in this script's play state, in place of a running one. */
    public void runSubScript(Script s) {
        Script old = subScript;
        if (old != null) {
            old.onFinishSignal.removeListener(onSubScriptFinish);
            if (old.isRunning()) old.cancel();
        }
        subScript = s;
        s.setPlay(play);
        s.setPlaySimulation(playSimulation);
        s.onFinishSignal.addListener(onSubScriptFinish);
        s.start();
    }

    /** As runSubScript(s); callback hears of s's completion (not of its cancel) while this script still runs. */
    public void runSubScript(Script s, Callback callback) {
        s.onFinishCallback = new Callback() {
            @Override
            public void onEvent(Script script) {
                if (running && !script.isCancelled()) callback.onEvent(script);
            }
        };
        runSubScript(s);
    }

    public void dispose() {
        if (disposed) return;
        if (running) cancel();
        disposed = true;
        doDispose();
    }

    protected void doStart() {
    }

    protected void doFinish() {
    }

    protected void doCancel() {
    }

    protected void doPlay(boolean play) {
    }

    protected void doTick(long delta) {
    }

    protected void doDispose() {
    }
}
