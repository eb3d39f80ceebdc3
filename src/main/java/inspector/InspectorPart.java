package inspector;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

/**
 * One row of the moment inspector, showing one value of the moment (wind, pressure, ...). The
 * inspector attaches a part when a layout first reaches it: the part starts, its view joins the
 * page and the part is updated. update re-reads the moment model, refresh re-applies the
 * inspector's text colour and alpha. Written in Java so that Kotlin parts may use both inspector
 * and getInspector(), and may declare their view nullable or not.
 */
public abstract class InspectorPart {
    private MomentInspector inspector;
    private boolean started;

    public MomentInspector getInspector() {
        if (inspector == null) throw new IllegalStateException("part not attached");
        return inspector;
    }

    public boolean isStarted() {
        return started;
    }

    public void attach(MomentInspector inspector, DisplayObjectContainer container) {
        this.inspector = inspector;
        start();
        started = true;
        container.addChild(getView());
        update();
    }

    public void dispose() {
        stop();
        started = false;
    }

    public abstract void start();

    public abstract void stop();

    public abstract void update();

    public void refresh() {
    }

    public abstract DisplayObject getView();
}
