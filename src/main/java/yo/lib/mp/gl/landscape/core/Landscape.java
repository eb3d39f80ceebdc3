package yo.lib.mp.gl.landscape.core;

import app.texture.AssetHub;
import landscape.LandscapeContext;
import landscape.LandscapeContextDelta;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.EventSignal;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task2;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoDelta;

/**
 * A landscape on the stage: a display container holding the tree of its {@link LandscapePart}s
 * (the root part {@link #parts}, with the {@link LandscapeView} in it). Its life: set up with a
 * context and an info, initialised (doInit builds the parts), loaded (createLoadTask: doLoad and
 * the parts' preload tasks), attached to the host (the parts are attached and follow the context's
 * changes), detached, disposed. Written in Java so that Kotlin callers may use both
 * landscape.info and landscape.getInfo().
 */
public class Landscape extends DisplayObjectContainer {
    protected LandscapeContext context;
    protected LandscapeInfo info;
    /** Events of the landscape for its host (see LandscapeHostEvent). */
    public final EventSignal<Event> eventSignal = new EventSignal<>();
    public final EventSignal<Event> onViewChange = new EventSignal<>();
    public final EventSignal<Event> onContentChange = new EventSignal<>();
    public final EventSignal<Event> onFinishLoad = new EventSignal<>();
    /** Told when the landscape starts or stops playing. */
    public final EventSignal<Event> changed = new EventSignal<>();
    /** The root of the landscape's parts; its parent holds the landscape as their container. */
    private final LandscapePart anchor = new AnchorPart(this);
    public final LandscapePart parts = new RootPart(this);
    public String localPath;
    /** The climate the landscape is drawn for (see ClimateUtil), null for the default one. */
    protected String climateId;
    private LandscapeView view;
    private CompositeTask loadTask;
    private int width = -1;
    private int height = -1;
    private boolean added;
    private boolean play;
    private boolean initialized;
    private boolean landscapeDisposed;
    /** A simplified landscape (set for weak devices) leaves out its decorative parts, such as smoke. */
    public static boolean simplified;

    public static boolean isSimplified() {
        return simplified;
    }

    private final EventListener<DeltaEvent> onContextChange = event -> {
        if (added) {
            parts.landscapeContextChange((LandscapeContextDelta) event.delta);
            if (((LandscapeContextDelta) event.delta).season) onSeasonChange();
        }
    };

    private final EventListener<Event> onInfoChangeListener = event -> onInfoChange((LandscapeInfoDelta) ((DeltaEvent) event).delta);

    /** Adds the child among the container's children by distance: the farther ones stay behind it. */
    public void addChildAtDistance(DisplayObjectContainer container, DisplayObject child, float distance) {
        java.util.ArrayList<DisplayObject> children = container.getChildren();
        int i = 0;
        while (i < children.size() && !(children.get(i).distance < distance)) i++;
        container.addChildAt(child, i);
    }

    public void setupContext(LandscapeContext context, LandscapeInfo info) {
        this.context = context;
        this.info = info;
    }

    /** Sets up and initialises the landscape: doInit builds its parts. */
    public void initialize(LandscapeContext context, LandscapeInfo info) {
        setupContext(context, info);
        init();
    }

    public void init() {
        if (initialized) return;
        initialized = true;
        doInit();
        parts.init();
    }

    protected void doInit() {
    }

    public void applyInfo(LandscapeInfo info) {
        boolean listening = added && parts.isAttached();
        if (listening && this.info != null) this.info.getOnChange().removeListener(onInfoChangeListener);
        this.info = info;
        if (listening && info != null) info.getOnChange().addListener(onInfoChangeListener);
        onContentChange.dispatch(null);
    }

    public LandscapeInfo currentInfo() {
        return info;
    }

    public LandscapeInfo getInfo() {
        return info;
    }

    public LandscapeInfo getLandscapeInfo() {
        return info;
    }

    public String getClimateId() {
        return climateId;
    }

    public void setClimateId(String value) {
        climateId = value;
    }

    public LandscapeContext getContext() {
        return context;
    }

    public AssetHub getYostage() {
        return (AssetHub) context.getStage();
    }

    /** The landscape's load: doLoad's own tasks, then the preload of its parts. */
    public CompositeTask createLoadTask() {
        init();
        CompositeTask task = new CompositeTask();
        task.setName("Landscape.loadTask, " + this);
        // Its error comes with an error event (getErrorEvent), as the host's LandscapePanel reads it;
        // the load is asked again through setContentRequested.
        task.setUserCanRetryAfterError(true);
        doLoad(task);
        // The parts make their preload tasks once (LandscapePart.init): a load started anew after an
        // error runs again only those that failed (see requestCompositePreloadTask).
        Task2 preload = parts.requestCompositePreloadTask();
        if (preload != null) {
            task.add(preload);
        }
        task.onFinishSignal.addListener(e -> {
            if (task.isSuccess()) {
                createContent();
                onContentCreated();
                if (added && !parts.isAttached()) {
                    added = false;
                    attach(null);
                }
                onFinishLoad.dispatch(null);
            }
        });
        loadTask = task;
        return task;
    }

    protected void doLoad(CompositeTask parent) {
    }

    /** Builds what the load brought (after a successful load), then onContentCreated follows. */
    protected void createContent() {
    }

    protected void onContentCreated() {
    }

    protected void onSeasonChange() {
    }

    /** Told of a change of the landscape info while attached. */
    protected void onInfoChange(LandscapeInfoDelta delta) {
    }

    public CompositeTask getLoadTask() {
        return loadTask;
    }

    public CompositeTask getContentTask() {
        return loadTask;
    }

    private boolean contentRequested;
    private String seasonId;

    /** The season that the landscape is shown in, whatever the day's (a promo's). */
    public void setSeason(String value) {
        seasonId = value;
    }

    public boolean isContentRequested() {
        return contentRequested;
    }

    /** While the content is requested, a load that ended on an error starts anew. */
    public void setContentRequested(boolean value, boolean ignoreErrors) {
        contentRequested = value;
        if (value && loadTask != null && loadTask.getError() != null) startTask(createLoadTask());
    }

    /** Runs a task of the landscape's own (e.g. a part of its load), if it is not running yet. */
    public void startTask(Task2 task) {
        if (!task.isRunning() && !task.isFinished()) {
            context.getTaskTracker().add(task);
            task.start();
        }
    }

    /** The size of the landscape's view in pixels, -1 while not known. */
    public int viewWidth() {
        return getWidth();
    }

    public int viewHeight() {
        return getHeight();
    }

    /** Registers a running task of a part (a season's download) with the landscape's tasks. */
    public void addTask(Task2 task) {
        context.getTaskTracker().add(task);
    }

    /** Loads that parts run after the landscape's own load (a season change): the count running. */
    private int partLoads;

    public void onStartLoad() {
        partLoads++;
    }

    /** Balances onStartLoad; once no part load runs, the content has changed. */
    public void onFinishLoad() {
        if (partLoads > 0 && --partLoads == 0) {
            onContentChange.dispatch(null);
        }
    }

    /** The folder of the landscape's files in the assets: "landscape/" and its short name. */
    public String getDir() {
        return "landscape/" + yo.lib.mp.model.appdata.AppdataServer.INSTANCE.resolveNativeLandscapePath(info.getId());
    }

    public void setView(LandscapeView value) {
        if (view == value) return;
        if (view != null) {
            parts.remove(view);
        }
        view = value;
        if (value != null) {
            parts.add(value);
        }
        onViewChange.dispatch(null);
    }

    public LandscapeView getView() {
        return view;
    }

    public LandscapeView getAnimationManager() {
        return view;
    }

    public LandscapePart getRoot() {
        return parts;
    }

    public LandscapePart getRootPart() {
        return parts;
    }

    /** Attaches the parts, then sends them a full update of the context. */
    public void attach(LandscapeInfo info) {
        if (added) return;
        if (info != null) this.info = info;
        added = true;
        // Shown before its load has succeeded (a failed one, asked again), the landscape attaches
        // its parts once a load has built its content, over it, as after a first load.
        if (loadTask != null && !loadTask.isSuccess()) return;
        init();
        anchor.setAttached(true);
        parts.attach();
        context.getOnChange().addListener(onContextChange);
        if (this.info != null) this.info.getOnChange().addListener(onInfoChangeListener);
        LandscapeContextDelta delta = new LandscapeContextDelta();
        delta.all = true;
        parts.landscapeContextChange(delta);
        parts.setPlay(play);
        if (view != null) {
            view.doShow();
        }
        doAttach();
    }

    protected void doAttach() {
    }

    public void detach() {
        if (!added) return;
        added = false;
        context.getOnChange().removeListener(onContextChange);
        if (info != null) info.getOnChange().removeListener(onInfoChangeListener);
        if (parts.isAttached()) parts.detach();
        anchor.setAttached(false);
        doDetach();
    }

    protected void doDetach() {
    }

    public boolean isInitialised() {
        return initialized;
    }

    public boolean isAdded() {
        return added;
    }

    public void setSize(int width, int height) {
        if (this.width == width && this.height == height) return;
        this.width = width;
        this.height = height;
        LandscapeContextDelta delta = new LandscapeContextDelta();
        delta.sizeChanged = true;
        invalidateLayout();
        if (added) parts.landscapeContextChange(delta);
    }

    public float getViewportWidth() {
        return width;
    }

    public float getViewportHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void invalidateLayout() {
        if (added) {
            parts.layout();
        }
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean value) {
        if (play == value) return;
        play = value;
        if (added) parts.setPlay(value);
        doPlayChange(value);
        changed.dispatch(null);
    }

    protected void doPlayChange(boolean play) {
    }

    /** Told when the host has switched to this landscape. */
    public void onSwitched() {
        doSwitched();
    }

    protected void doSwitched() {
    }

    /** Prepares the scene for a screenshot; the callback runs when it is ready. */
    public void prepareShot(String shotId, Runnable callback) {
        callback.run();
    }

    /** Starts one of the landscape's scripted scenes. */
    public void prepareTrack(String trackId) {
    }

    @Override
    public void dispose() {
        if (landscapeDisposed) return;
        landscapeDisposed = true;
        detach();
        parts.dispose();
        if (loadTask != null && !loadTask.isFinished()) {
            loadTask.cancel();
        }
        super.dispose();
    }

    @Override
    protected void doDispose() {
        super.doDispose();
    }

    /** Stands for the host above the root part: attached while the landscape is. */
    private static class AnchorPart extends LandscapePart {
        AnchorPart(Landscape owner) {
            super(owner, null, null);
            setContainer(owner);
            setStarted(true);
        }

        @Override
        public DisplayObject buildDobForKeyOrNull(String key) {
            return null;
        }

        @Override
        public boolean getHasCustomContainer() {
            return true;
        }
    }

    /** The root part; its container is the landscape, through its parent. */
    private static class RootPart extends LandscapePart {
        private final Landscape owner;

        RootPart(Landscape owner) {
            super(owner, null, null);
            this.owner = owner;
            setParent(owner.anchor);
            // Its parent lists it, so that its dispose unlinks it from there.
            owner.anchor.getChildren().add(this);
        }

        @Override
        public LandscapeView getViewOrNull() {
            return owner.view;
        }
    }
}
