/*
 * Shows a photo under a cropping frame and lets the user pan and pinch it into place. setPhoto
 * waits until the view has a size. It then builds a HudLayer from an orientation-specific asset
 * and a PhotoLayer whose start position comes from the shared LayersCoordinator, and onSizeChanged
 * repeats that build on every resize. Touches reach the PhotoLayer only while cropping is enabled,
 * the photo is ready and no snap-back animation runs, and crop results are read back from the
 * coordinator. Rotation, sample size and orientation info must be set before setPhoto, because the
 * PhotoLayer reads them once when it is created.
 */
package yo.valdero.core.editor;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.core2.CrashReporter;

import app.util3.ScreenSize;
import app.util3.Utils;

import log.Logger;

import image.color.ColorUtils;

import java.io.IOException;
import java.io.InputStream;

import rs.lib.mp.pixi.Point2;

import hud.HudLayer;

import yo.lib.mp.model.landscape.LandscapeManifest;

/**
 * View that shows photo with the cropping frame.
 */

public class CropImageView extends View implements PhotoLayer.PhotoLayerCallback {

    private static final String TAG = "CropImageView";
    /**
     * Configuration orientation constant; it picks the HUD asset and is passed to HudLayer on the
     * next setPhoto.
     */
    private int orientation;
    /**
     * Starts white, then becomes the photo's average color so the area behind the photo matches
     * it.
     */
    private int backgroundColor;
    /**
     * Shared geometry for both layers; it is created before any size or bitmap is known, so its
     * frame uses a zero view size until onSizeChanged.
     */
    private LayersCoordinator coordinator =  new LayersCoordinator(this);
    private Bitmap photo;
    private PhotoLayer photoLayer;
    private HudLayer hudLayer;
    /**
     * photoReady and ready are always set and cleared together; photoReady gates touch handling,
     * while ready is exposed through isReady.
     */
    private boolean photoReady = false;
    private CropEventListener cropEventListener;
    private int photoRotation;
    private Paint backgroundPaint;
    private Bitmap hudImage;
    private float displayScale;
    private boolean cropEnabled = true;
    private Rect cropRect;
    private boolean skyColorBackground;
    /**
     * Set when the view reported a width but the coordinator had no view size yet; the next
     * successful setPhoto logs the late arrival and clears it.
     */
    private boolean pendingSizeValidation;
    private boolean frameVisible = true;

    private boolean ready;

    public interface CropEventListener {
        void onCropReady();
        void onCropChanged();
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        orientation = Configuration.ORIENTATION_PORTRAIT;
        backgroundColor = Color.WHITE;
        initPaint();
    }

    private void initPaint() {
        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setAntiAlias(true);
    }

    /**
     * Decodes the asset into hudImage; on an IO error hudImage keeps its previous value (null on
     * the first call) and the failure is only logged. The stream is closed in every case.
     */
    private void loadHudImage(Context context) {
        InputStream is = null;
        try {
            String assetPath = getHudImagePath();
            is = context.getAssets().open(assetPath);
            hudImage = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            Logger.e(TAG, "loadHud: error %s", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    /**
     * Chooses the tablet or phone asset for portrait and landscape; any other orientation value
     * falls back to the phone portrait asset.
     */
    private String getHudImagePath() {
        String assetPath;
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                if (ScreenSize.isTablet(getContext())) {
                    assetPath = "hud/hud_tablet.png";
                } else {
                    assetPath = "hud/hud_phone.png";
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (ScreenSize.isTablet(getContext())) {
                    assetPath = "hud/hud_tablet_landscape.png";
                } else {
                    assetPath = "hud/hud_phone_landscape.png";
                }
                break;
            default:
                assetPath = "hud/hud_phone.png";
        }

        return assetPath;
    }

    /**
     * Both the start and the end of a photo gesture report onCropChanged, so listeners cannot tell
     * them apart.
     */
    @Override
    public void onPhotoInteractionStart() {
        if (cropEventListener != null) {
            cropEventListener.onCropChanged();
        }
    }

    @Override
    public void onPhotoInteractionEnd() {
        if (cropEventListener != null) {
            cropEventListener.onCropChanged();
        }
    }

    /**
     * set the new photo, need to be called from the UI thread
     */
    public void setPhoto(Bitmap bmp, int orientation) {
        Logger.i(TAG, "setup: orientation=%d", orientation);
        this.orientation = orientation;
        // The average color of the whole bitmap fills the crop rect when the sky-color background
        // is on.
        this.backgroundColor = ColorUtils.computeAverageColor(bmp);
        backgroundPaint.setColor(this.backgroundColor);
        // The bitmap size reaches the coordinator before the size check, so getCrop and the start
        // matrix use the decoded pixel dimensions.
        coordinator.setBitmapSize(bmp.getWidth(), bmp.getHeight());
        displayScale = ScreenSize.getDisplayScale(getContext());
        photo = bmp;
        // Before layout the width is 0; onSizeChanged calls setPhoto again once the size is
        // known.
        if (getWidth() == 0) {
            Logger.i(TAG, "setup: size NOT known yet");
            return;
        }

        // we need to know view size before set photo
        boolean viewSizeOk = coordinator.createPhotoSize().getX() > 0;
        Utils.failIfFalse(viewSizeOk, "View size is NOT set yet");
        if (!viewSizeOk) {
            CrashReporter.Companion.logException(new IllegalStateException("View size is NOT set yet"));
            pendingSizeValidation = true;
            return;
        } else {
            Utils.failIfTrue(pendingSizeValidation, "View size arrived after initialization done");
            if (pendingSizeValidation) {
                CrashReporter.Companion.logException(new Exception("View size arrived after initialization done"));
                pendingSizeValidation = false;
            }
        }

        // Every call rebuilds both layers, so a resize resets any pan or zoom to the start matrix.
        loadHudImage(getContext());
        hudLayer = new HudLayer(getContext(), coordinator, orientation, hudImage, new Rect(0, 0, getWidth(), getHeight()));

        // The HUD decides the photo size, and it must reach the coordinator before PhotoLayer is
        // built, because the start matrix divides it by the undisclosed width when orientation
        // info is present.
        Point2 photoSize = hudLayer.getPhotoSize();
        coordinator.setPhotoSize(photoSize);
        photoLayer = new PhotoLayer(getContext(), coordinator, bmp);
        photoLayer.setListener(this);
        // The area painted with the background color has the margin on top, left and right and the
        // bottom inset at the bottom. Example with margin 40 and inset 200 on a 1080x1920 view:
        // (40, 40, 1040, 1720).
        cropRect = new Rect();
        cropRect.top = coordinator.getMargin();
        cropRect.left = coordinator.getMargin();
        cropRect.right = getWidth() - coordinator.getMargin();
        cropRect.bottom = getHeight() - coordinator.getBottomInset();

        photoReady = true;
        invalidate();
        ready = true;
        if (cropEventListener != null) {
            cropEventListener.onCropReady();
        }
    }

    /**
     * Requires a completed setPhoto, since hudLayer is null before it. Both HUD photo-size
     * components are multiplied by the base scale and the sample size; for example, 1000 with base
     * scale 2 and sample size 2 gives 4000.
     */
    public Point2 getUndisclosedSize() {
        Point2 size = hudLayer.getPhotoSize();
        size.setY(coordinator.toScreenScale(size.getY()));
        size.setX(coordinator.toScreenScale(size.getX()));
        Logger.i(TAG, "getUndisclosedSize: w=%f, h=%f", size.getX(), size.getY());
        return size;
    }

    /**
     * The crop is in decoded-bitmap pixels and is not multiplied by the sample size.
     */
    public Rect getCrop() {
        return coordinator.getCrop();
    }

    public PointF getPhotoPivot() {
        return coordinator.getPhotoPivot();
    }

    public float getPhotoScale() {
        return coordinator.getPhotoScale();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The HUD is released but stays referenced until a later setPhoto replaces it.
        if (hudLayer != null) {
            hudLayer.release();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn back to front: background fill, then the photo, then the HUD frame over it.
        if (skyColorBackground && photo != null && backgroundPaint != null) {
            canvas.drawRect(cropRect, backgroundPaint);
        }
        if (photoLayer != null) {
            photoLayer.drawPhoto(canvas);
        }

        if (hudLayer != null && frameVisible) {
            hudLayer.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Logger.i(TAG, "onSizeChanged: width=%d, height=%d, oldw=%d, oldh=%d", w, h, oldw, oldh);
        // The view size must reach the coordinator before setPhoto runs, because setPhoto checks
        // it and the frame rect is rebuilt from it.
        coordinator.setViewSize(w, h);
        if (photo != null) {
            if (photo.isRecycled()) {
                // A recycled bitmap cannot be drawn, so setup is skipped and the previous layers
                // stay.
                Logger.i(TAG, "onSizeChanged: photo is set but recycled!!!");
            } else {
                setPhoto(photo, orientation);
            }
        } else {
            Logger.i(TAG, "onSizeChanged: photo NOT set yet");
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!cropEnabled) {
            return false;
        }

        // photoLayer is only dereferenced when photoReady is true; setPhoto creates it before
        // setting that flag, and recyclePhoto clears both. Returning false for a down event means
        // Android sends no more events of that gesture to this view.
        if (coordinator.isAnimating() || !photoReady || !photoLayer.handleTouch(event)) {
            return false;
        }

        return true;
    }

    public void setLandscapeOrientationInfo(LandscapeManifest.OrientationInfo orientationInfo) {
        Logger.i(TAG, "setLandscapeOrientationInfo: info=%s", orientationInfo);
        // Stored for the next PhotoLayer that is built; the current photo position does not
        // change.
        coordinator.setOrientationInfo(orientationInfo);
    }

    public void setPhotoRotation(int photoRotation) {
        this.photoRotation = photoRotation;
        // Degrees; the coordinator handles 90, 180 and 270 separately and treats odd multiples of
        // 90 as swapping width and height.
        coordinator.setPhotoRotation(photoRotation);
    }

    /**
     * since the photo bitmap had been decoded the image may be down scaled from source photo size
     */
    public void setRealPhotoSampleSize(int realPhotoSampleSize) {
        Logger.i(TAG, "setRealPhotoSampleSize: realPhotoSampleSize=%d", realPhotoSampleSize);
        // A factor of N means the decoded bitmap is 1/N of the source per side; the coordinator
        // converts pivots and scales by it.
        coordinator.setRealPhotoSampleSize(realPhotoSampleSize);
    }

    public boolean isReady() {
        return ready;
    }

    public void reset() {

    }

    /**
     * returns rect of frame in screen coordinates
     *
     * @return rect
     */
    public Rect getPreviewFrameRect() {
        // The frame rect comes from the HUD, so hudLayer must exist: it is null before setPhoto
        // and after recyclePhoto.
        return hudLayer.getFrameRect();
    }

    public void setCropEnabled(boolean b) {
        cropEnabled = b;
    }

    public void setCropEventListener(CropEventListener l) {
        this.cropEventListener = l;
    }

    /**
     * update current orientation
     */
    public void setCurrentOrientation(int newOrientation) {
        // Only stored; the HUD asset and HudLayer change on the next setPhoto.
        orientation = newOrientation;
    }

    public void setFrameVisible(boolean b) {
        frameVisible = b;
        // Redraws at once, so the HUD appears or disappears without waiting for another change.
        invalidate();
    }

    public void releaseHud() {
        if (hudLayer != null) {
            hudLayer.release();
        }
    }

    /**
     * Drops the photo and its layers; the bitmap itself belongs to the caller's photo data.
     */
    public void recyclePhoto() {
        // Clearing photo also stops onSizeChanged from rebuilding the layers until setPhoto is
        // called again.
        releaseHud();
        hudLayer = null;
        photoLayer = null;
        photo = null;
        photoReady = false;
        ready = false;
        invalidate();
    }

    public void setSkyColorBackground(boolean b) {
        // Read only in onDraw, so the change shows on the next redraw.
        skyColorBackground = b;
    }
}
