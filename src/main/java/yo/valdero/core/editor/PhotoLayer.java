/*
 * Draws the photo with one transform matrix and changes it with pinch and drag gestures.
 * handleTouch feeds each event to a ScaleGestureDetector and, when no pinch is running, to a
 * TouchMoveHelper that edits the same matrix. Each change is submitted to the LayersCoordinator,
 * which reports whether the photo still fills the frame. When a drag or pinch ends with the finger
 * lifted on an invalid position, a short animation moves the photo toward
 * coordinator.getPhotoBounds(). Movement is reported to the PhotoLayerCallback, which
 * CropImageView turns into crop-changed notifications.
 */
package yo.valdero.core.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import app.ui.GestureConfig;
import app.ui.MatrixUtils;
import app.ui.TouchMoveHelper;

import log.Logger;

/**
 * operates with photo: draw it and drag / scale with matrix
 */

public class PhotoLayer implements LayersCoordinator.PhotoLayerListener, TouchMoveHelper.OnMoveListener {
    private final Bitmap photo;
    private final LayersCoordinator coordinator;
    /**
     * Starts as the coordinator's start matrix and is mutated in place by the drag helper, the
     * scale listener and the animation.
     */
    private final Matrix transform;
    private final TouchMoveHelper dragHandler;
    private final ScaleGestureDetector scaleDetector;
    private final ScaleListener scaleListener;
    private final GestureConfig gestureDetector;
    private DragGestureListener dragListener;
    private PhotoLayerCallback listener;
    /**
     * Set by onScaleEnd so that the next event is used to resume the paused drag helper and is
     * then consumed.
     */
    private boolean scaleJustEnded;

    public interface PhotoLayerCallback {
        void onPhotoInteractionStart();
        void onPhotoInteractionEnd();
    }

    public PhotoLayer(Context context, LayersCoordinator coordinator, Bitmap photo) {
        this.coordinator = coordinator;
        this.photo = photo;
        // The start matrix reads the coordinator's rotation, sample size, orientation info and
        // photo size, so those must be set before this constructor runs.
        transform = coordinator.getStartPhotoMatrix();
        coordinator.setPhotoLayer(this);
        scaleListener = new ScaleListener();
        dragListener = new DragGestureListener();
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        gestureDetector = new GestureConfig(context, dragListener);
        dragHandler = new TouchMoveHelper(transform, coordinator);
        dragHandler.setListener(this);
        // Submitting once makes positionMatrix and the crop getters valid before any touch.
        coordinator.submitPositionMatrix(transform);
    }

    private void handleTouchUpdate(MotionEvent event) {
        coordinator.invalidateView();
        boolean positionMatrixOk = coordinator.submitPositionMatrix(transform);
        // Only a finger lift triggers the snap-back; during the gesture an invalid position is
        // drawn as it is.
        if (event.getAction() == MotionEvent.ACTION_UP && !positionMatrixOk) {
            animateTo(coordinator.getPhotoBounds());
        }
    }

    @Override
    public void onMoved() {
        if (listener != null) {
            listener.onPhotoInteractionStart();
        }
    }

    public void animateTo(RectF animPhotoRect) {
        if (animPhotoRect == null) {
            return;
        }

        // The animation maps the full bitmap rect; the current on-screen rect is its start, and
        // the target is its end.
        final RectF startRect = new RectF(0, 0, photo.getWidth(), photo.getHeight());
        RectF rectF = new RectF();
        transform.mapRect(rectF, startRect);
        coordinator.startAnimation(new PhotoRectAnimation(startRect, rectF, animPhotoRect));
    }

    public boolean handleTouch(MotionEvent event) {
        // The scale detector sees every event first so that it can start or end a pinch.
        boolean scaleDetected = scaleDetector.onTouchEvent(event);
        if (scaleJustEnded) {
            dragHandler.resume(event);
            scaleJustEnded = false;
            return true;
        }
        // The drag handler runs only outside a pinch and is paused while one runs, so within a
        // pinch only the scale listener edits the matrix.
        if (!scaleDetector.isInProgress()) {
            if (dragHandler.onTouchEvent(event)) {
                handleTouchUpdate(event);
            }

        } else if (dragHandler.isActive()) {
            dragHandler.pause();
        }

        // Returns true only for events the scale detector reports or for the resume path; events
        // that only the drag helper handled report false.
        if (scaleDetected) {
            handleTouchUpdate(event);
            return true;
        }
        return false;
    }

    public void drawPhoto(Canvas canvas) {
        canvas.drawBitmap(photo, transform, null);
    }

    public void setListener(PhotoLayerCallback listener) {
        this.listener = listener;
    }

    private class PhotoRectAnimation extends Animation {
        private final RectF startRect = new RectF();
        private final RectF endRect = new RectF();
        private final RectF targetRect = new RectF();
        private final RectF interpolatedRect = new RectF();

        private PhotoRectAnimation(RectF startRect, RectF endRect, RectF targetRect) {
            this.startRect.set(startRect);
            this.endRect.set(endRect);
            this.targetRect.set(targetRect);
            // 300 ms, eased in and out.
            setDuration(300);
            setInterpolator(new AccelerateDecelerateInterpolator());
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Each frame sets the matrix from the bitmap rect to an in-between rect, scaled
            // uniformly and centered, and submits it so the coordinator stays in step.
            MatrixUtils.interpolateRect(interpolatedRect, interpolatedTime, endRect, targetRect);
            transform.setRectToRect(startRect, interpolatedRect, Matrix.ScaleToFit.CENTER);
            coordinator.submitPositionMatrix(transform);
            coordinator.invalidateView();
        }
    }

    //------------------------------------
    // gestures listeners

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        private float lastFocusX = 0;
        private float lastFocusY = 0;
        private Matrix scaleMatrix = new Matrix();
        private Matrix tempMatrix = new Matrix();

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (listener != null) {
                listener.onPhotoInteractionStart();
            }
            float scaleFactor = detector.getScaleFactor();
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            scaleMatrix.reset();
            // Scales around the focus and adds how far the focus moved since the last event, so a
            // two-finger drag also pans. Example: a factor of 1.1 and a focus moving from (500,
            // 800) to (510, 790) map a point p to (p − f)·1.1 + f + (10, −10).
            scaleMatrix.postTranslate(-focusX, -focusY);
            scaleMatrix.postScale(scaleFactor, scaleFactor);

            float focusShiftX = focusX - lastFocusX;
            float focusShiftY = focusY - lastFocusY;
            //shift point to keep 'focus' point unmoved in scaleMatrix coordinate system
            scaleMatrix.postTranslate(focusX + focusShiftX, focusY + focusShiftY);
            tempMatrix.set(transform);
            tempMatrix.postConcat(scaleMatrix);
            // If the step would break the frame rules, retry without the pan, clamp the scale, add
            // the pan back and clamp the translation; a null from clampScale leaves transform
            // unchanged.
            if (!coordinator.isPositionValid(tempMatrix)) {
                scaleMatrix.reset();
                scaleMatrix.postTranslate(-focusX, -focusY);
                scaleMatrix.postScale(scaleFactor, scaleFactor);
                scaleMatrix.postTranslate(focusX, focusY);
                Matrix clampedMatrix = coordinator.clampScale(scaleMatrix);
                if (clampedMatrix != null) {
                    clampedMatrix.postTranslate(focusShiftX, focusShiftY);
                    if (coordinator.clampTranslation(clampedMatrix) == null) {
                        // Returns without updating the last focus, so the next shift also includes
                        // this movement.
                        return true;
                    }
                    transform.postConcat(clampedMatrix);
                }
            }
            else {
                transform.postConcat(scaleMatrix);
            }
            lastFocusX = focusX;
            lastFocusY = focusY;
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            Logger.i("PhotoLayer::ScaleListener", "onScaleBegin: detector=%s", detector);
            // Seeds the last focus so the first onScale has no pan.
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            Logger.i("PhotoLayer::ScaleListener", "onScaleEnd:");
            scaleJustEnded = true;
        }
    }

    /**
     * Passed to GestureConfig; it declares only fields.
     */
    private class DragGestureListener extends GestureConfig.DefaultCallback {
        private float startX = 0;
        private float startY = 0;
        private Matrix startMatrix = new Matrix();
        private Matrix endMatrix = new Matrix();
    }
}
