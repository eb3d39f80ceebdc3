package yo.wallpaper;

import app.scenes.ScenePackRegistry;
import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import app.gl.GlPixiRenderer;
import app.thread.GlThreadController;
import app.wallpaper.WallpaperController;
import app.wallpaper.WallpaperPreloadTask;
import landscape.LandscapeContext;
import log.Logger;
import sound.SoundManager;
import vg.WallpaperModel;
import wallpaper.gl.WallpaperSceneController;
import yo.lib.mp.gl.landscape.core.LandscapeHost;

/**
 * The live wallpaper: each engine draws the landscape of the home location through a GL surface
 * that renders into the wallpaper's own surface.
 */
public class Wallpaper extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    public class Engine extends WallpaperService.Engine {
        /** Draws into this engine's surface holder instead of a window of its own. */
        public GLSurfaceView surfaceView;
        /** Made on the GL thread once the host is ready: its moment model needs the started location manager. */
        public WallpaperModel model;
        public WallpaperSceneController view;
        public WallpaperController controller;
        public SoundManager soundManager;
        public LandscapeContext landscapeContext;
        private WallpaperPreloadTask preloadTask;
        private float offset;
        private boolean destroyed;
        private boolean paused = true;
        private boolean stageReady;
        private boolean weatherStarted;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            Logger.info("Wallpaper.Engine.onCreate()");
            surfaceView = new EngineSurfaceView(Wallpaper.this);
            surfaceView.setEGLContextClientVersion(2);
            surfaceView.setPreserveEGLContextOnPause(true);
            GlPixiRenderer renderer = new GlPixiRenderer("Wallpaper", surfaceView, new WallpaperRendererFactory());
            surfaceView.setRenderer(renderer);
            soundManager = new SoundManager("sound");
            view = new WallpaperSceneController(this, renderer);
            controller = new WallpaperController(this);
            preloadTask = new WallpaperPreloadTask(this);
            // The GL thread's surface-created signal: the task runner exists from then on.
            renderer.getOnDispose().addOnceListener(e -> preloadTask.onGLSurfaceCreated());
            preloadTask.start();
        }

        /** Runs on the GL thread; it exists once the GL surface was created. */
        public GlThreadController getTaskRunner() {
            return view.getRenderer().getThreadController();
        }

        public WallpaperModel getGlModel() {
            return model;
        }

        public LandscapeHost getLandscapeHost() {
            return view.screen.landscapeController.getHost();
        }

        public float getOffset() {
            return offset;
        }

        public boolean isDestroyed() {
            return destroyed;
        }

        public boolean isPaused() {
            return paused;
        }

        public boolean isStageReady() {
            return stageReady;
        }

        /** Weather is fetched eagerly only while the wallpaper is seen. */
        public boolean isAggressiveDownloadAllowed() {
            return !paused;
        }

        public static boolean isWeatherStarted(Engine engine) {
            return engine.weatherStarted;
        }

        /**
         * Called on the GL thread once the host and the surface are both ready: the model is made
         * here, on the thread that uses it (its location binds to the thread it is made on).
         */
        public void setupStage() {
            model = new WallpaperModel();
            landscapeContext = new ScenePackRegistry(view.getRenderer(), model.getMomentModel(), soundManager);
            view.showWaitScreen();
            stageReady = true;
            subscribeWeatherUpdates();
        }

        /** Called once the preload finished: shows the landscape and starts the controller. */
        public void initializeWeather() {
            view.attachScreen(preloadTask.getLandscape());
            controller.createRenderer();
            weatherStarted = true;
            controller.onGlAfterPreload();
            getTaskRunner().post(new WallpaperWeatherRefreshTask(this));
        }

        /**
         * Called once the host is ready and again by setupStage. The update task acts only on a
         * ready stage; before that the GL thread may not exist.
         */
        public void subscribeWeatherUpdates() {
            if (stageReady) getTaskRunner().post(new WallpaperAutoUpdateTask(this));
        }

        /** The location is detected only with the permission; without it the home location stays. */
        public void checkLocationPermission() {
            Context context = getApplicationContext();
            if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Logger.warning("Wallpaper, no location permission");
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (paused == !visible) return;
            paused = !visible;
            if (visible) {
                surfaceView.onResume();
                controller.onResume();
            } else {
                controller.onPause();
                surfaceView.onPause();
            }
            if (stageReady) {
                // A paused GL thread runs no posted work: it is resumed from here.
                if (paused) getTaskRunner().post(new WallpaperPauseTask(this, true));
                else new WallpaperPauseTask(this, false).invoke();
                getTaskRunner().post(new WallpaperAutoUpdateTask(this));
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            offset = xOffset;
            if (weatherStarted) getTaskRunner().post(new WallpaperWeatherRefreshTask(this));
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            surfaceView.surfaceCreated(holder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            surfaceView.surfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            surfaceView.surfaceDestroyed(holder);
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDestroy() {
            destroyed = true;
            if (preloadTask.isRunning()) preloadTask.cancel();
            // The scene and the model belong to the GL thread, which draws no more once its surface
            // is gone: its controller stops first, so that they are torn down from here.
            if (view.getRenderer().isRendering()) getTaskRunner().dispose();
            controller.dispose();
            view.dispose();
            if (model != null) model.dispose();
            super.onDestroy();
        }

        private class EngineSurfaceView extends GLSurfaceView {
            EngineSurfaceView(Context context) {
                super(context);
            }

            @Override
            public SurfaceHolder getHolder() {
                return getSurfaceHolder();
            }
        }
    }
}
