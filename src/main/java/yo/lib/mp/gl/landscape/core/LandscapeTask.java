package yo.lib.mp.gl.landscape.core;

import landscape.LandscapeContext;
import rs.lib.mp.task.CompositeTask;

/**
 * Makes and loads one landscape for a context: subclasses set the landscape and add its load task
 * as a child; the task succeeds when the landscape is loaded. Written in Java so that Kotlin callers
 * may use both task.landscape and task.setLandscape(l).
 */
public abstract class LandscapeTask extends CompositeTask {
    public final LandscapeContext context;
    public final String landscapeId;
    private Landscape landscape;

    public LandscapeTask(LandscapeContext context, String landscapeId) {
        this.context = context;
        this.landscapeId = landscapeId;
    }

    public Landscape getLandscape() {
        if (landscape == null) throw new IllegalStateException("landscape is not made yet");
        return landscape;
    }

    public Landscape landscape() {
        return getLandscape();
    }

    public void setLandscape(Landscape value) {
        landscape = value;
    }
}
