/*
 * Holds the geometry shared by the photo and HUD layers: bitmap size, view size, the crop frame
 * and the matrix that maps bitmap pixels onto the screen. PhotoLayer submits each new matrix
 * through submitPositionMatrix, which keeps its inverse and reports whether the photo still fills
 * the frame; clampScale and clampTranslation adjust pinch steps that would not. The crop, pivot
 * and scale getters map the frame back into bitmap pixels through that matrix and convert by the
 * sample size. The start matrix needs bitmap size, view size, rotation, sample size and, when
 * orientation info is set, the photo size to be set first.
 */
package yo.valdero.core.editor;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;

import app.ui.MatrixUtils;

import rs.lib.mp.pixi.Point2;

import app.util4.DisplayUtils;

import log.Logger;

import transform.PhotoTransform;

import yo.app.R;
import yo.lib.mp.model.landscape.LandscapeManifest;

/**
 * work as coordinator between photo layer and hud layer
 */

public class LayersCoordinator {

    private static final String TAG = "LayersCoordinator";

    // marker interface implemented by the photo layer
    interface PhotoLayerListener {

    }
    private final View view;
    private boolean animating;
    private PhotoLayerListener photoLayer;
    private int bitmapWidth;
    private int bitmapHeight;
    private int viewWidth;
    private int viewHeight;
    /**
     * Room kept below the frame: 48dp plus twice the base content margin.
     */
    private int bottomInset;
    private LandscapeManifest.OrientationInfo orientationInfo;
    private Point2 photoSize;
    private int photoRotation;
    /**
     * 5 mm in pixels; the frame's top, left and right inset.
     */
    private final int margin2;
    /**
     * 10 mm in pixels; the photo's top must stay at least this far above the frame bottom.
     */
    private final int edgeMargin;
    /**
     * startMatrix and tempMatrix are scratch matrices that clampScale and clampTranslation
     * overwrite.
     */
    private Matrix startMatrix = new Matrix();
    private Matrix tempMatrix = new Matrix();
    /**
     * The current bitmap-to-screen matrix; setPositionMatrix keeps inverseMatrix as its inverse.
     */
    private final Matrix positionMatrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();
    private final Rect frameRect = new Rect();
    private final RectF frameRectF = new RectF();
    private final Rect positionRect = new Rect();
    /**
     * photoRectF and photoBoundsRectF are shared scratch rects written by isPositionValid, the
     * clamps and getPhotoBounds, so no result may be held across those calls.
     */
    private final RectF photoRectF = new RectF();
    private final RectF photoBoundsRectF = new RectF();
    /**
     * The previous validity, used only to log when it flips.
     */
    private boolean lastPositionValid;
    /**
     * The decoded bitmap is 1/N of the source per side; 1 means full size.
     */
    private int realPhotoSampleSize = 1;

    public LayersCoordinator(View view) {
        super();

        this.view = view;

        // res values loaded in px
        margin2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 5, view.getContext().getResources().getDisplayMetrics());
        int dim = view.getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        int buttonHeight = DisplayUtils.dpToPx(view.getContext(), 48);
        bottomInset = buttonHeight + dim * 2;
        edgeMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, view.getContext().getResources().getDisplayMetrics());

        // viewWidth and viewHeight are still 0 here, so this first frame has a negative right and
        // bottom until setViewSize replaces it.
        setFrameRect(createFrameRect());
    }

    private void setPositionMatrix(Matrix matrix) {
        positionMatrix.set(matrix);
        positionMatrix.invert(inverseMatrix);
    }

    /**
     * Fills result with the bitmap bounds mapped through the current positionMatrix, that is,
     * where the photo sits on screen now.
     */
    private void getTransformedBounds(Matrix matrix, RectF result) {
        result.set(0, 0, bitmapWidth, bitmapHeight);
        positionMatrix.mapRect(result);
    }

    /**
     * Bitmap bounds after m0 and then m2, using m1 as scratch: the on-screen rect the photo would
     * have if m2 were applied after the current position.
     */
    private void transformBounds(Matrix m0, Matrix m1, Matrix m2, RectF result) {
        result.set(0, 0, bitmapWidth, bitmapHeight);
        m1.reset();
        m1.set(m0);
        m1.postConcat(m2);
        m1.mapRect(result);
    }

    public void setViewSize(int w, int h) {
        Logger.i(TAG, "setViewSize: width=%d, height=%d", w, h);
        viewWidth = w;
        viewHeight = h;
        // The frame follows the view: with margin 40 and inset 200, a 1080x1920 view gives (40,
        // 40, 1040, 1720).
        setFrameRect(createFrameRect());
    }

    public void startAnimation(Animation anim) {
        // Replaces any listener on anim so that animating tracks this animation; CropImageView
        // ignores touches while it is true.
        anim.setAnimationListener(new AnimationStateListener());
        view.startAnimation(anim);
    }

    public boolean submitPositionMatrix(Matrix matrix) {
        // Stores the matrix even when it is invalid; the caller decides whether to animate back.
        setPositionMatrix(matrix);
        boolean positionMatrixOk = isPositionValid(matrix);
        if (lastPositionValid != positionMatrixOk) {
            Logger.i(TAG, "submitPositionMatrix: positionMatrixOk=%b", positionMatrixOk);
        }
        lastPositionValid = positionMatrixOk;
        return positionMatrixOk;
    }

    /**
     * convert photo source size scale to actual screen visible scale
     */
    public float toScreenScale(float scale) {
        // Example: base scale 2 and sample size 2 turn 1000 into 4000.
        return scale * computeBaseScale() * realPhotoSampleSize;
    }

    /**
     * Mutates and returns m, a step applied after positionMatrix, so the photo reaches the frame
     * bottom, keeps its top edgeMargin above that bottom and covers the side it left. Example: a
     * frame bottom of 1600 and a photo bottom of 1580 give a downward shift of 20.
     */
    public Matrix clampTranslation(Matrix m) {
        RectF photoBounds = photoRectF;
        RectF temp = photoBoundsRectF;
        // clamp translation
        transformBounds(positionMatrix, tempMatrix, m, photoBounds);
        getTransformedBounds(positionMatrix, temp);
        // if bitmap is out of frame bottom edge return bottom edge alignment
        if (photoBounds.bottom < frameRectF.bottom) {
            m.postTranslate(0, frameRectF.bottom - photoBounds.bottom);
            transformBounds(positionMatrix, tempMatrix, m, photoBounds);
        }
        if (photoBounds.top > (frameRectF.bottom - edgeMargin)) {
            m.postTranslate(0, -(photoBounds.top - (frameRectF.bottom - edgeMargin)));
            transformBounds(positionMatrix, tempMatrix, m, photoBounds);
        }
        // When both sides are uncovered, the left edge is corrected and the right is not.
        boolean outOfLeftEdge = photoBounds.left > frameRectF.left;
        boolean outOfRightEdge = photoBounds.right < frameRectF.right;
        if (outOfLeftEdge || outOfRightEdge) {
            if (outOfLeftEdge) {
                m.postTranslate(-(photoBounds.left - frameRectF.left), 0);
                transformBounds(positionMatrix, tempMatrix, m, photoBounds);
            } else if (outOfRightEdge) {
                m.postTranslate(frameRectF.right - photoBounds.right, 0);
                transformBounds(positionMatrix, tempMatrix, m, photoBounds);
            } else {
                return null;
            }

            transformBounds(positionMatrix, tempMatrix, m, photoBounds);
        }
        return m;
    }

    /**
     * Returns null to reject a shrink when the photo is already no wider than the frame; otherwise
     * it mutates m so that a shrink stops at the frame width. Example: a frame of 980 and a photo
     * of 1200 now and 900 after m give m an extra scale of 980/900 ≈ 1.089.
     */
    public Matrix clampScale(Matrix m) {
        final RectF photoBounds = photoRectF;
        final RectF temp = photoBoundsRectF;
        getTransformedBounds(positionMatrix, temp);
        transformBounds(positionMatrix, startMatrix, m, photoBounds);
        // Only shrinking steps are limited; growing steps pass unchanged.
        if (photoBounds.width() < temp.width()) {
            //photo is smaller then ori, we don't allow it
            if (Math.round(temp.width()) <= Math.round(frameRectF.width())) {
                //first image size less then frame width, don't allow scale
                return null;
            } else {
                //first image size greater then frame width, allow scale up to frame width
                if (photoBounds.width() < frameRectF.width()) {
                    float rel = frameRectF.width() / photoBounds.width();
                    // postScale pivots on the screen origin, so it also shifts the photo; onScale
                    // corrects the position afterwards with clampTranslation.
                    m.postScale(rel, rel);
                    transformBounds(positionMatrix, startMatrix, m, photoBounds);
                }
            }
        }
        return m;
    }

    /**
     * Get crop rect in bitmap pixels
     *
     * @return rect
     */
    public Rect getCrop() {
        // Computes a fresh inverse instead of using inverseMatrix; the result is in decoded-bitmap
        // pixels, so the sample size is not applied.
        Matrix invert = new Matrix();
        positionMatrix.invert(invert);
        RectF crop = new RectF(frameRect);
        invert.mapRect(crop);
        Rect rect = new Rect();
        crop.round(rect);
        return rect;
    }

    /**
     * The same frame-to-bitmap mapping as getCrop, but through the cached inverse and without
     * rounding.
     */
    public RectF getFrameRectInPhoto() {
        RectF result = new RectF();
        result.set(frameRect);
        inverseMatrix.mapRect(result);
        return result;
    }

    /**
     * The bottom center of the frame in bitmap pixels, remapped for 90, 180 and 270 rotations and
     * then scaled to source pixels. Example at 180 with a 2000x1500 bitmap and a frame with left
     * 400, width 800 and top 300: (2000 − 800, 1500 − 300) = (1200, 1200), doubled to (2400, 2400)
     * for sample size 2.
     */
    public PointF getPhotoPivot() {
        final RectF crop = getFrameRectInPhoto();
        PointF point = new PointF(Math.round(crop.left) + Math.round(crop.width() / 2f), Math.round(crop.bottom));
        //point within photo by applying correct rotate translation
        if (photoRotation == 90) {
            float x = bitmapHeight - (crop.top + crop.height() / 2f);
            float y = crop.right;

            point.x = x;
            point.y = y;
        } else if (photoRotation == 270) {
            float x = crop.top + crop.height() / 2f;
            float y = bitmapWidth - crop.left;
            point.x = x;
            point.y = y;
        } else if (photoRotation == 180) {
            float x = bitmapWidth - (crop.left + crop.width() / 2f);
            float y = bitmapHeight - crop.top;
            point.x = x;
            point.y = y;
        }
        if (realPhotoSampleSize > 1) {
            point.x *= realPhotoSampleSize;
            point.y *= realPhotoSampleSize;
        }
        Logger.i(TAG, "getPhotoPivot: point=%s, myRealPhotoSampleSize=%d", point, realPhotoSampleSize);
        return point;
    }

    public float getPhotoScale() {
        // The base scale divided by the sample size: 2.0 with sample size 2 gives 1.0.
        float scale = computeBaseScale();
        Logger.i(TAG, "getPhotoScale: scale=%f, myRealPhotoSampleSize=%d", scale, realPhotoSampleSize);
        if (realPhotoSampleSize > 1) {
            scale /= realPhotoSampleSize;
        }
        return scale;
    }

    /**
     * Bitmap pixels per screen pixel along the bitmap width: a 2000-wide bitmap shown 1000 pixels
     * wide gives 2.0. With a 90 or 270 rotation that width lies vertically on screen, so the
     * mapped height is used.
     */
    public float computeBaseScale() {
        RectF bounds = new RectF(0, 0, bitmapWidth, bitmapHeight);
        positionMatrix.mapRect(bounds);
        float scale;
        if ((photoRotation / 90) % 2 != 0) {
            scale = bitmapWidth / bounds.height();
        } else {
            scale = bitmapWidth / bounds.width();
        }
        return scale;
    }

    /**
     * Compute start photo matrix
     */
    public Matrix getStartPhotoMatrix() {
        final Matrix result = new Matrix();
        // With orientation info the photo is placed by the manifest pivot; without it, the photo
        // is fitted into the frame.
        if (orientationInfo != null) {
            float pivotX;
            float pivotY;
            // Manifest values are in source pixels; dividing by the sample size brings them to
            // decoded-bitmap pixels.
            pivotX = orientationInfo.getPivot().x / realPhotoSampleSize;
            pivotY = orientationInfo.getPivot().y / realPhotoSampleSize;

            final float unDisclosedPhotoWidth = orientationInfo.getUndisclosedSize().getX() / realPhotoSampleSize;
            final float unDisclosedPhotoHeight = orientationInfo.getUndisclosedSize().getY() / realPhotoSampleSize;

            Logger.i(TAG, "getStartPhotoMatrix: pivotX=%f, pivotY=%f, unDisclosedPhotoWidth=%f, unDisclosedPhotoHeight=%f", pivotX, pivotY, unDisclosedPhotoWidth, unDisclosedPhotoHeight);

            // photoSize must be set first (setPhoto does this through HudLayer); a null would
            // throw here.
            final float cropScale = photoSize.getX() / unDisclosedPhotoWidth;

            // the scaled photo must not be narrower than the photo size
            final float cropScaleW;
            float ideal;
            // Example: a photo width of 1000 and an undisclosed width of 2000 after sampling give
            // 0.5; a bitmap side of 1800 would then be only 900 wide, so the scale rises to
            // 1000/1800 ≈ 0.556.
            if ((photoRotation / 90) % 2 != 0) {
                ideal = bitmapHeight;
            } else {
                ideal = bitmapWidth;
            }
            if (ideal * cropScale < photoSize.getX()) {
                cropScaleW = photoSize.getX() / ideal;
            } else {
                cropScaleW = cropScale;
            }
            result.postScale(cropScaleW, cropScaleW);

            PhotoTransform.applyRotation(result, photoRotation, bitmapWidth * cropScaleW, bitmapHeight * cropScaleW);

            // Puts the scaled pivot at the horizontal center of the view, bottomInset above its
            // bottom.
            result.postTranslate((viewWidth / 2f - pivotX * cropScaleW), ((viewHeight - pivotY * cropScaleW) - bottomInset));
        } else {
            // The same rectangle that createFrameRect returns.
            Rect paddings = new Rect(margin2, margin2, viewWidth - margin2, viewHeight - bottomInset);
            MatrixUtils.fitRotatedBottom(bitmapWidth, bitmapHeight, paddings, photoRotation, result);
        }
        return result;
    }

    /**
     * The target for the snap-back animation: the current on-screen photo rect adjusted by
     * MatrixUtils.keepInside against the frame. It overwrites both scratch rects.
     */
    public RectF getPhotoBounds() {
        final RectF result = new RectF();
        photoRectF.set(0, 0, bitmapWidth, bitmapHeight);
        positionMatrix.mapRect(photoRectF);
        photoBoundsRectF.set(frameRect);
        result.set(photoRectF);
        MatrixUtils.keepInside(result, photoBoundsRectF);
        return result;
    }

    /**
     * The photo must reach the frame bottom, keep its top at least edgeMargin above it, and span
     * the frame's full width. Bounds are rounded to whole pixels first.
     */
    public boolean isPositionValid(Matrix matrix) {
        photoRectF.set(0, 0, bitmapWidth, bitmapHeight);
        matrix.mapRect(photoRectF);
        photoRectF.round(positionRect);
        if (positionRect.bottom < frameRect.bottom) {
            return false;
        } else if (positionRect.top > (frameRect.bottom - edgeMargin)) {
            return false;
        } else if (!positionRect.intersect(frameRect.left, frameRect.top, frameRect.right, frameRect.bottom)) {
            return false;
        } else if (positionRect.left <= frameRect.left && positionRect.right >= frameRect.right) {
            return true;
        }
        return false;
    }

    public void setBitmapSize(int width, int height) {
        Logger.i(TAG, "setBitmapSize: width=%d, height=%d", width, height);
        bitmapWidth = width;
        // Decoded bitmap dimensions before rotation; every bounds computation here starts from (0,
        // 0, width, height).
        bitmapHeight = height;
    }

    public void setPhotoLayer(PhotoLayerListener photoLayer) {
        this.photoLayer = photoLayer;
    }

    public void setOrientationInfo(LandscapeManifest.OrientationInfo orientationInfo) {
        this.orientationInfo = orientationInfo;
    }

    public void setFrameRect(Rect rect) {
        Logger.d(TAG, "setFrameRect: rect=%s", rect);
        frameRect.set(rect);
        frameRectF.set(rect);
    }

    public void setRealPhotoSampleSize(int realPhotoSampleSize) {
        Logger.i(TAG, "setRealPhotoSampleSize: realPhotoSampleSize=%d", realPhotoSampleSize);
        this.realPhotoSampleSize = realPhotoSampleSize;
    }

    public void setPhotoSize(Point2 photoSize) {
        this.photoSize = photoSize;
    }

    public void setPhotoRotation(int photoRotation) {
        this.photoRotation = photoRotation;
    }

    public int getBottomInset() {
        return bottomInset;
    }

    public int getMargin() {
        return margin2;
    }

    public Rect createFrameRect() {
        return new Rect(margin2, margin2, viewWidth - margin2, viewHeight - bottomInset);
    }

    /**
     * Only the view width and height; setPhoto checks its x for a nonzero view size.
     */
    public Point2 createPhotoSize() {
        return new Point2(viewWidth, viewHeight);
    }

    public void invalidateView() {
        view.invalidate();
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Tracks only start and end; a repeat leaves the flag as it is.
     */
    private class AnimationStateListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
            animating = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            animating = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
