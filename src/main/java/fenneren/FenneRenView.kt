/*
 * Renders a photo landscape whose textures load in the background and are shown with a parallax
 * effect. A PhotoLoadTask delivers the photo, depth, dune and sp textures, and its finish callback
 * builds a rotated content container around a ParallaxSprite. That callback then adds a reflection
 * and an optional water layer and starts a light fade-in. doInit sets scale and vector scale,
 * doStart hooks the renderer's dispose signal to reload, doAttach and doAfterAttach start loading
 * or re-add the kept content, doDetach cancels loading, and doDispose releases everything. While
 * parallax is allowed, a tick listener turns a unit vector that drives the sprite's offset and
 * shift.
 */
package fenneren

import android.graphics.Bitmap
import backdrop.Backdrop
import app.core2.Config
import app.core2.CrashReporter
import log.Logger
import app.core2.Threads
import landscape.LandscapeContextDelta
import platform.Platform
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.CachedFileLoadTask
import rs.lib.mp.gl.display.LayoutBox as RsBox
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point3
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.WrapperTask
import app.texture2.AndroidBitmapTexture
import app.time.DelayTimer
import water.WaterLayer
import water.WaterLoadTask
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.SkyTint
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.ParallaxInfo
import yo.lib.mp.model.options.GeneralOptions
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import rs.lib.mp.pixi.isOnStage
import rs.lib.mp.pixi.setHeight
import rs.lib.mp.pixi.setRotation
import rs.lib.mp.pixi.setScale
import rs.lib.mp.pixi.setWidth
import rs.lib.mp.pixi.setX
import rs.lib.mp.pixi.setY

/**
 * Loads through PhotoLoadTask or a preload task, and keeps its content across detach and attach
 * until disposal or a reload.
 */
class FenneRenView(landscape: Landscape, private val info: LandscapeViewInfo) : LandscapeView(landscape, info) {
    /**
     * Rotation angle in degrees, grown by rotationListener on every tick and never wrapped.
     */
    private var angle = 0f
    private var parallaxSpeed = 0f
    /**
     * When true, updateParallaxState allows parallax without manifest parallax info, but only
     * while a dune texture is loaded.
     */
    private var parallaxOverride = false
    private lateinit var reflection: LandscapeReflection
    /**
     * NaN means no override; otherwise it replaces the manifest or default speed in
     * updateParallaxState.
     */
    private var speedOverride = Float.NaN
    private lateinit var landscapeUrl: String
    private var colorTransform: FloatArray = ColorMatrixUtil.create()

    /**
     * Photo
     */
    private var photoTexture: AndroidBitmapTexture? = null
    /**
     * getTransparency reads per-pixel alpha from this bitmap, and disposeContent recycles it.
     */
    var photoBitmap: Bitmap? = null
        private set

    private var depthTexture: AndroidBitmapTexture? = null
    private var duneTexture: AndroidBitmapTexture? = null
    private var spTexture: AndroidBitmapTexture? = null

    /**
     * Contains photo and depth info
     */
    private var content: DisplayObjectContainer? = null

    /**
     * Created in the load finish callback; doReflectParallax and addWaterLayer throw if it is
     * still null.
     */
    private var duneBox: ParallaxSprite? = null
    /**
     * Set by the preload task or onOptionsChange, and consumed and cleared by attachReflection.
     */
    internal var waterTask: WaterLoadTask? = null
    internal var waterLayer: WaterLayer? = null
    /**
     * The water reflection item registered with reflection; disposeWaterLayer requires it to be
     * non-null.
     */
    private var reflectionRef: WaterReflectionLayer? = null

    /**
     * Tint placed behind the land while the light fades in, and disposed once lightFactor reaches
     * 1.
     */
    private var landscapeStub: SkyTint? = null

    /**
     * Drives the fade-in of the light factor
     */
    private var ticker: DelayTimer? = null
    /**
     * Tint strength from 0 to 1 passed to the color matrix; setupLightAndStub resets it to 0 and
     * tickListener raises it.
     */
    private var lightFactor = 1f
    private var parallaxActive = false
    private var landscapeIndex = -1
    /**
     * The current photo load; it is cleared on successful finish and on detach.
     */
    private var loadTask: PhotoLoadTask? = null
    /**
     * NaN means the manifest focus is used.
     */
    private var focusOverride = Float.NaN

    /**
     * Overrides the manifest radius factor when set
     */
    private var radiusFactorOverride: Point3? = null

    /**
     * Set when the renderer's dispose signal fires while the view is detached, so that doAttach
     * starts the reload.
     */
    private var pendingStart = false

    private val finishSignal: EventListener<Event> = TaskEventForwarder(landscape)
    private val optionsChangeFunction = OptionsChangeFunction(this)

    /**
     * Example: manifest focus 0.3 with no override gives 0.3, an override of 0.5 gives 0.5, and no
     * parallax info gives 0.
     */
    private fun getParallaxFocus(): Float {
        val parallaxInfo = getParallaxInfo()
        val focus = parallaxInfo?.focus ?: 0f
        return if (focusOverride.isNaN()) focus else focusOverride
    }

    private fun getParallaxInfo(): ParallaxInfo? {
        return info.manifest.parallaxInfo
    }

    /**
     * True only while a dune texture is loaded, so it is false before the first load and after
     * disposeContent.
     */
    private fun hasSkyPart(): Boolean {
        return duneTexture != null
    }

    fun setPhotoTexture(texture: AndroidBitmapTexture?) {
        photoTexture = texture
    }

    /**
     * Fires on the renderer's onDispose: it reloads right away when attached, or defers the reload
     * to doAttach.
     */
    private val renderListener = object : EventListener<Any> {
        override fun onEvent(event: Any) {
            if (isAttached) {
                startLoading()
            } else {
                pendingStart = true;
            }
        }
    }

    /**
     * Old content is disposed first so its textures are released, and the previous task is
     * cancelled so only the newest load builds content.
     */
    private fun startLoading() {
        if (content != null) disposeContent()
        loadTask?.cancel()
        val task = createLoadTask()
        task.start()
        this.loadTask = task
    }

    private val taskFinishListener = object : Task2.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            // A missing thread controller is only reported, and processing continues.
            if (Threads.current() == null) {
                CrashReporter.setString("current Thread", Thread.currentThread().toString())
                CrashReporter.setString("stage.threadController", getStage().threadController.toString())
                CrashReporter.recordException(IllegalStateException("current threadController is null"))
            }
            val task = event.task as PhotoLoadTask
            // Unhooks both listeners so a finished task cannot call back again.
            task.onStartSignal.removeListener(finishSignal)
            task.onFinishCallback = null
            // A failed or cancelled load returns here, leaving the view unchanged.
            if (!task.isSuccess()) return
            loadTask = null;
            // On a disposed view the loaded textures are not adopted, and only diagnostics are
            // recorded.
            if (isDisposed) {
                CrashReporter.setBoolean("attached", isAttached);
                CrashReporter.setBoolean("cancelled", task.isCancelled)
                CrashReporter.recordException(IllegalStateException("FenneRenView is already disposed"));
                return
            }
            val container = DisplayObjectContainer()
            container.name = "land.content";
            content = container;
            val texture = task.getTexture() ?: throw IllegalStateException("Required value was null.")
            setPhotoTexture(texture)
            photoBitmap = task.getBitmap()
            depthTexture = task.getDepthTexture();
            duneTexture = task.getDuneTexture();
            spTexture = task.getSpTexture();

            val depthInfo = info.manifest.depthInfo;

            // The sprite combines the photo with the depth and dune textures; the depth and dune
            // textures may be null.
            val duneBox =
                ParallaxSprite(context, depthInfo, texture, depthTexture, duneTexture)
            this@FenneRenView.duneBox = duneBox;
            duneBox.setFocus(getParallaxFocus());
            container.addChild(duneBox)

            // Must run after duneBox and the photo texture are set, because computeParallaxRadius
            // and doReflectParallax read both.
            refreshParallaxState();

            val rotation = info.manifest.rotation
            // A value such as 450 passes this check but falls to the else branch below, and -90
            // does too, since -90 % 90 is 0 but no case matches.
            if (rotation % 90 != 0) {
                throw RuntimeException("Rotation must be a multiple of 90, rotation=$rotation")
            }

            val v = Point3();

            // The translation moves the rotated image back into positive coordinates; for example,
            // at 90 degrees the image swings to negative x, so x shifts by the texture height.
            when (rotation) {
                0 -> {
                    v.x = 0f;
                    v.y = 0f;
                }
                90 -> {
                    v.x = texture.height.toFloat();
                    v.y = 0f;
                }
                180 -> {
                    v.x = texture.width.toFloat();
                    v.y = texture.height.toFloat();
                }
                270 -> {
                    v.x = 0f;
                    v.y = texture.width.toFloat();
                }
                360 -> {
                    v.x = 0f;
                    v.y = 0f;
                }
                else -> throw RuntimeException("Unexpected rotation value=$rotation");
            }
            // Degrees to radians; 90 becomes about 1.5708.
            container.setRotation((rotation * PI / 180).toFloat());
            container.setX(v.x);
            container.setY(v.y);


            // Land size uses the unrotated texture dimensions.
            landWidth = texture.width;
            landHeight = texture.height;

            val vectorScale = task.vectorScale
            val manifest = info.manifest;

            setVectorScale(vectorScale);
            // The sky is wanted only when the manifest asks for it and a bitmap exists.
            setWantSky(manifest.wantSky && photoBitmap != null);

            // Readiness is set even when detached; doAfterAttach adds the content later.
            setReady(true);

            if (!isAttached) {
                return;
            }

            // The container must be in place before attachReflection, which throws without
            // content, and the layout is invalidated afterwards; the cast fails if the parent is
            // not a LayoutBox.
            landPart.container.addChild(container);
            attachReflection();
            landscape.invalidateLayout();
            val parent: RsBox = landscape.parent as RsBox
            parent.invalidate()

            // Runs last because the stub's size uses landWidth and landHeight.
            setupLightAndStub();
        }
    }

    /**
     * Every load task gets the start forwarder and the finish callback that builds content.
     */
    private fun createLoadTask(): PhotoLoadTask {
        val photoView = view as FenneRenView
        val task = PhotoLoadTask(photoView)
        task.onStartSignal.addListener(finishSignal)
        task.onFinishCallback = taskFinishListener
        return task
    }

    /**
     * The vector scale is the landscape view's scale divided by the manifest horizon level, for
     * example 2 / 0.5 = 4.
     */
    override fun doInit() {
        super.doInit();
        setParallaxOffset(0f, 0f);
        setReady(false);
        isLocked = true
        setScale(1f);
        setFarDistance(1000f);
        add(backdropPart);
        add(landPart);
        setVectorScale(landscape.view.vectorScale / info.manifest.horizonLevel);
        val landscapeInfo = landscape.getLandscapeInfo() ?: throw IllegalStateException("Required value was null.")
        // landscapeUrl comes from the landscape info id, which must be present;
        // createLandscapeFile uses it.
        landscapeUrl = landscapeInfo.id ?: throw IllegalStateException("Required value was null.")
        this.reflection = LandscapeReflection(context);
    }

    /**
     * Subscribing to the renderer's dispose signal lets renderListener rebuild content afterwards.
     */
    override fun doStart() {
        val rendy = renderer
        rendy.onDispose.addListener(renderListener);
    }

    /**
     * The reflection goes in at index 0, beneath the sprite, and the backdrop is always a
     * reflection source. A pending water task is consumed once: its layer is shown only if the
     * water option is on, and disposed otherwise.
     */
    private fun attachReflection() {
        val c = content ?: throw IllegalStateException("Required value was null.")
        c.addChildAt(reflection, 0);
        val item = Backdrop.ReflectionSource(backdropPart.get())
        reflection.addReflection(item);
        val task = waterTask ?: return
        val water = task.getLayer()
        waterLayer = water
        waterTask = null
        if (water == null) return

        if (GeneralOptions.toShowWaterInPhotoLandscapes) {
            addWaterLayer(water)
        }
        else {
            water.dispose()
            waterLayer = null
        }
    }

    /**
     * The reflection item is registered first. With no sp texture it stays registered, but the
     * layer is not added to the land. An sp texture that neither loaded nor has bitmap data undoes
     * the registration and disposes the layer.
     */
    internal fun addWaterLayer(water: WaterLayer) {
        val duneBox = duneBox ?: throw IllegalStateException("Required value was null.")
        val ref = WaterReflectionLayer(water, duneBox)
        reflectionRef = ref
        reflection.addReflection(ref)
        val overlay = spTexture ?: return

        val noSp  = !overlay.isLoaded() && overlay.bitmapData==null
        if (noSp) {
            reflection.removeReflection(ref)
            reflectionRef = null
            water.dispose()
            waterLayer = null
            return
        }
        water.setPhotoTexture(photoTexture)
        water.setSpTexture(overlay)
        water.reflection = reflection
        water.setQuietMode(!Config.logEnabled)
        water.setX(0f)
        water.setY(0f)
        water.setSize(landWidth.toFloat(), landHeight.toFloat())
        // Freeze is unsupported on Android below SDK 24; for example, SDK 23 gives false, which
        // also turns off animation and high quality.
        val isAndroid = Platform.getOsName() == "android"
        val isFreezeSupported = !isAndroid || Platform.getSdkVersion() >= 24
        water.setFreezeSupported(isFreezeSupported)
        water.setWavesEnabled(false)
        water.setRipplesEnabled(false)
        water.setShadingEnabled(true)
        water.setAnimated(isFreezeSupported)
        water.setFoamEnabled(false)
        // High quality additionally requires GL version 3 or higher.
        water.setHighQuality(isFreezeSupported and (renderer.glVersion >= 3))
        water.setDebugDraw(false)
        waterLayer = water
        landPart.container.addChild(water)
    }

    /**
     * Work is posted to the landscape thread, and disposal is checked again inside the post
     * because it may happen in between. Nothing is done when the shown state already matches the
     * option. Turning it on starts a single load task, and turning it off cancels any load and
     * disposes the layer.
     */
    internal fun onOptionsChange(event: Event?) {
        if (isDisposed) return
        landscape.threadController.post {
            if (isDisposed) return@post
            if (info.manifest.water != null) {
                val isWaterShown = waterLayer != null
                val options = GeneralOptions
                if (isWaterShown == options.toShowWaterInPhotoLandscapes) return@post
                if (options.toShowWaterInPhotoLandscapes) {
                    if (waterTask == null) {
                        val task = WaterLoadTask(WaterLayer(this))
                        task.setOnFinishCallbackFun(LoadCompleteAction(this, task))
                        waterTask = task
                        task.start()
                    }
                } else {
                    waterTask?.cancel()
                    waterTask = null
                    waterLayer?.let { disposeWaterLayer(it) }
                    waterLayer = null
                }
            }
        }
    }

    /**
     * Kept content is re-added with its reflection if it was removed, and the light is refreshed.
     * With no content and no running load, a new load starts.
     */
    override fun doAfterAttach() {
        super.doAfterAttach()
        val c = content
        if (c != null) {
            if (c.parent == null) {
                landPart.container.addChild(c)
                attachReflection()
            }
            updateLight()
        } else if (loadTask == null) {
            val task = createLoadTask()
            task.start()
            this.loadTask = task
        }
    }

    /**
     * The options listener is registered on the worker thread, and doDetach removes it the same
     * way.
     */
    override fun doAttach() {
        super.doAttach()
        context.onChange.addListener(deltaListener)
        updateParallaxState();
        if ((landscape as FenneRen).isDisposed) {
            Logger.error("landscape is already disposed")
        }
        Threads.worker().post {
            YoModel.options.onChange.addFunction(optionsChangeFunction)
        }
        if (pendingStart) {
            pendingStart = false
            startLoading();
        }
    }

    /**
     * Only loading and listeners are stopped here; content is kept for doAfterAttach to re-add.
     */
    override fun doDetach() {
        loadTask?.cancel()
        loadTask = null
        val context = context;
        context.onChange.removeListener(deltaListener)
        if (context.ticker.onTick.hasListener(rotationListener)) {
            context.ticker.onTick.removeListener(rotationListener)
        }
        Threads.worker().post {
            YoModel.options.onChange.removeFunction(optionsChangeFunction)
        }
        super.doDetach()
    }

    /**
     * Releases the renderer hook, any water load, the water layer and the content, in that order.
     */
    override fun doDispose() {
        val info = landscape.getLandscapeInfo()
        Logger.info("PhotoLand.doDispose(), id=${info?.id}")

        val rendy = renderer

        if (rendy.onDispose.hasListener(renderListener)) {
            rendy.onDispose.removeListener(renderListener);
        }

        waterTask?.let { loadTask ->
            if (loadTask.isRunning) {
                loadTask.cancel();
            }
            waterTask = null;
        }

        waterLayer?.let { water ->
            disposeWaterLayer(water);
            waterLayer = null;
        }

        if (content != null) disposeContent()
    }

    /**
     * Requires the manifest to be loaded and no load in progress. It combines the photo load with
     * a water load when the option and the manifest water both exist, wrapped in a WrapperTask
     * with 2000.
     */
    override fun doCreatePreloadTask(): Task2 {
        val task = CompositeTask()
        task.setName("PhotoLand.preloadTask");
        if (!(landscape as FenneRen).isManifestLoaded()) {
            throw IllegalStateException("Manifest is not loaded yet")
        }
        val loadTask = createLoadTask()
        if (this.loadTask != null) {
            throw IllegalStateException("Check failed.")
        }
        this.loadTask = loadTask
        task.add(loadTask)
        val loadTime: Long = 2000
        if (GeneralOptions.toShowWaterInPhotoLandscapes && info.manifest.water != null) {
            val water = WaterLayer(this)
            val waterLoadTask = WaterLoadTask(water)
            task.add(waterLoadTask)
            this.waterTask = waterLoadTask
        }

        return WrapperTask(loadTime, task)
    }

    fun setParallaxActive(value: Boolean) {
        if (parallaxActive == value) return
        parallaxActive = value
        doReflectParallax()
    }

    /**
     * Shift and offset are both scaled by vectorScale times the distance exaggeration, and only
     * the shift's y is negated. For example, an offset x of 0.1 with vectorScale 4 and
     * exaggeration 2 gives 0.8. When parallax is disabled, both are reset to zero.
     */
    override fun doReflectParallax() {
        if (content == null) return
        val v = parallaxOffsetPoint()
        val attenuatedParallaxEnabled = context.isParallaxEnabled() && parallaxActive
        val duneBox = this.duneBox ?: throw IllegalStateException("Required value was null.")
        var xFactor = 0f
        var yFactor = 0f
        if (attenuatedParallaxEnabled) {
            val vectorScale = vectorScale
            val offset = getParallaxShift()
            val parallaxDistance: Float = parallaxDistance
            var exaggeration = getDistanceScale(parallaxDistance)
            if (offset != null) {
                xFactor = offset.x * vectorScale * exaggeration
                yFactor = -offset.y * vectorScale * exaggeration
            }
            duneBox.setShift(xFactor, yFactor)
            xFactor = v.x * vectorScale * exaggeration
            yFactor = v.y * vectorScale * exaggeration

            duneBox.setOffset(xFactor, yFactor)
        } else {
            duneBox.setOffset(0f, 0f)
            duneBox.setShift(0f, 0f)
        }
    }

    /**
     * Transparency of the photo under the given global point
     */
    override fun getTransparency(x: Float, y: Float): Float {
        val sprite = duneBox
        val pb = photoBitmap ?: return 0f
        if (sprite == null || !sprite.isOnStage()) return 0f
        scratchPoint.set(x, y)
        sprite.globalToLocal(scratchPoint, scratchPoint)
        val xf = scratchPoint.x.toInt()
        val yf = scratchPoint.y.toInt()
        var alpha = 0
        if (xf >= 0 && xf < pb.width && yf < pb.height) {
            alpha = 255
            if (yf >= 0) {
                alpha = (pb.getPixel(xf, yf) shr 24) and 0xff
            }
        }
        return 1f - alpha / 255f
    }

    private val deltaListener = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            val d = event.delta as LandscapeContextDelta
            // Only parallax changes in the context delta trigger a recompute.
            if (d.isParallaxChanged()) {
                updateParallaxState()
            }
        }
    }

    /**
     * Reads parallax info from the manifest's default view, unlike getParallaxInfo. Speed priority
     * is the override, then the manifest speed, then ParallaxInfo.SPEED_RPS. Disallowing parallax
     * stops the rotation and resets the vector to 0,0.
     */
    private fun updateParallaxState() {
        val info = landscape.getLandscapeInfo() ?: throw IllegalStateException("Required value was null.")
        val parallaxInfo: ParallaxInfo? = info.manifest.defaultView.parallaxInfo
        var parallaxAllowed = isParallaxSupported() && context.isMagicParallaxEnabled()
        parallaxAllowed = parallaxAllowed && context.isParallaxEnabled()
        parallaxAllowed = parallaxAllowed && (parallaxInfo != null || (parallaxOverride && hasSkyPart()))
        val signal = context.ticker.onTick
        setParallaxActive(parallaxAllowed)
        if (parallaxAllowed) {
            parallaxSpeed = ParallaxInfo.SPEED_RPS
            if (parallaxInfo != null) {
                parallaxSpeed = parallaxInfo.speedRps
            }
            if (!speedOverride.isNaN()) {
                parallaxSpeed = speedOverride
            }
            if (!signal.hasListener(rotationListener)) {
                signal.addListener(rotationListener)
            }
        } else if (signal.hasListener(rotationListener)) {
            signal.removeListener(rotationListener)
            setVectorXY(0f, 0f)
        }
    }

    /**
     * Stores the radius as the parallax offset, then reapplies it to the sprite.
     */
    private fun refreshParallaxState() {
        computeParallaxRadius(scratchPoint)
        val p = scratchPoint
        setParallaxOffset(p.x, p.y)
        doReflectParallax()
    }

    /**
     * The radius is width / vectorScale * 0.05; for example, 2000 / 4 * 0.05 = 25, and a factor of
     * (0.5, 0.2) gives (12.5, 5). Without parallax info the result is (0, 0), and an override
     * factor replaces both components. When duneBox is null, the point is left unchanged.
     */
    private fun computeParallaxRadius(point: Point3) {
        if (duneBox == null) return
        val texture = photoTexture ?: throw IllegalStateException("Required value was null.")
        val vectorScale = vectorScale
        val radius = texture.width / vectorScale * 0.05f
        var x = 0f
        val parallaxInfo = getParallaxInfo()
        var y: Float
        if (parallaxInfo != null) {
            val radiusFactor = parallaxInfo.radiusFactor ?: throw IllegalStateException("Required value was null.")
            x = radiusFactor.x * radius
            y = radiusFactor.y * radius
        } else {
            y = 0f
        }
        val factor = radiusFactorOverride
        if (factor != null) {
            x = factor.x * radius
            y = factor.y * radius
        }
        point.x = x
        point.y = y
    }

    /**
     * With the 16 ms timer, each tick adds 16/600 ≈ 0.027, so the light goes from 0 past 1 in 38
     * ticks. It is then clamped to 1, the timer stops and the stub is disposed.
     */
    private val tickListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            val t = ticker ?: throw IllegalStateException("Required value was null.")
            lightFactor += (t.delay / 600f)
            if (lightFactor > 1) {
                lightFactor = 1f
                t.stop()
                t.changeEvent.removeListener(this)
                ticker = null
                val c = landscapeStub;
                if (c != null) {
                    c.dispose()
                    landscapeStub = null;
                }
            }
            updateLight()
        }
    }

    /**
     * parallaxSpeed is applied as turns per second; for example, 16 ms at 0.1 gives 0.576 degrees
     * per tick.
     */
    private val rotationListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            var timeDelta = context.ticker.deltaMs
            // Deltas above 40 ms are capped at 40, so a long gap does not jump the rotation.
            if (timeDelta > 40) timeDelta = 40L
            val step = (timeDelta.toFloat() / 1000 * 360) * parallaxSpeed
            angle += step
            setVectorXY(cos(angle * PI / 180).toFloat(), sin(angle * PI / 180).toFloat());
        }
    }

    /**
     * Throws if no water reflection item was registered.
     */
    private fun disposeWaterLayer(water: WaterLayer) {
        val r = reflectionRef ?: throw IllegalStateException("Required value was null.")
        reflection.removeReflection(r)
        water.dispose()
    }

    /**
     * The fade timer is stopped first so no tick tints disposed content. Then all textures are
     * disposed and the bitmap is recycled.
     */
    private fun disposeContent() {
        val c = content ?: throw IllegalStateException("myContent is null")
        val t: DelayTimer? = ticker
        if (t != null) {
            t.stop()
            t.changeEvent.removeListener(tickListener)
            ticker = null
        }
        if (landscapeStub != null) disposeStub()
        val parent = c.parent
        if (parent != null) parent.removeChild(c)
        c.dispose()
        content = null
        if (photoTexture != null) {
            photoTexture!!.dispose()
            photoTexture = null
        }
        if (photoBitmap != null) {
            photoBitmap!!.recycle()
            photoBitmap = null
        }
        if (depthTexture != null) {
            depthTexture!!.dispose()
            depthTexture = null
        }
        if (duneTexture != null) {
            duneTexture!!.dispose()
            duneTexture = null
        }
        if (spTexture != null) {
            spTexture!!.dispose()
            spTexture = null
        }
    }

    private fun disposeStub() {
        val c = landscapeStub ?: throw IllegalStateException("myLandscapeStub is null")
        c.dispose()
        landscapeStub = null
    }

    /**
     * The light is recomputed only on a full change or a lighting change.
     */
    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) {
            updateLight();
        }
    }

    /**
     * Low-end renderers get full light at once with no stub. Otherwise the light fades in from 0,
     * and a sky tint is placed behind the land, from one vectorScale unit above the horizon down
     * to the bottom.
     */
    fun setupLightAndStub() {
        val renderer = getStage().renderer
        if (renderer.isLowEnd()) {
            landscapeStub?.let {
                disposeStub()
            }
            lightFactor = 1f
            updateLight()
            return
        }
        lightFactor = 0f
        updateLight()
        val t = DelayTimer(16L)
        t.changeEvent.addListener(tickListener)
        t.start()
        ticker = t
        val stub = SkyTint(view)
        landscapeStub = stub
        stub.setY((getHorizonY() - 1 * vectorScale))
        stub.setSize(landWidth.toFloat(), (landHeight - getHorizonY()).toFloat())
        landPart.container.addChildAt(stub, 0)
    }

    /**
     * Does nothing without content; at night the tint is white, otherwise it is the context light
     * color, applied at strength lightFactor.
     */
    private fun updateLight() {
        val b = content ?: return
        val isNight = info.isNight
        val e = context.lighting.getColor()
        val lightColor: Int
        if (isNight) {
            lightColor = 0xffffff
        } else {
            lightColor = e
        }
        colorTransform = b.requestColorTransform();
        ColorMatrixUtil.setTintMatrix(colorTransform, lightColor, lightFactor);
        b.applyColorTransform();
    }

    /**
     * The file name is prefixed with the view id when there is one; for example, id "abc" and
     * "depth.png" give "abc_depth.png".
     */
    fun createLandscapeFile(fileName: String): CachedFileLoadTask? {
        var fileName = fileName
        val id: String? = info.id
        if (id != null) fileName = "${id}_${fileName}"
        return LandscapeServer.createFileDownloadTask(landscapeUrl, fileName)
    }

    /**
     * The reflection offset follows the water's horizon level plus the layer's current reflection
     * shift, so it updates with the water.
     */
    private class WaterReflectionLayer(private val waterLayer: WaterLayer, sprite: ParallaxSprite) :
        LandscapeReflection.ReflectionItem(sprite) {
        override val offset: Float
            get() = waterLayer.water2.horizonLevel + waterLayer.getReflectionShift()
    }
}
