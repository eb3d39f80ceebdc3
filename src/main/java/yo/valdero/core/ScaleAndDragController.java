/*
 * Turns touch events into matrices for pinch zoom and for drag. Each matrix describes only the
 * change since the previous event, and it goes to the listeners. Only the total scale factor is
 * tracked here, limited to the range from minScale to 100. A small state machine decides how each
 * event is handled. END means no gesture. SCALE is set while ScaleGestureDetector reports a pinch.
 * PRE_END follows a pointer change or the end of a pinch. DRAG follows the first move after
 * PRE_END. Plain one-finger moves never leave END, so they return false for other handlers.
 */
package yo.valdero.core;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.core.view.MotionEventCompat;
import log.Logger;

public class ScaleAndDragController {
    private Matrix scaleMatrix = new Matrix();
    private Matrix dragMatrix = new Matrix();
    /**
     * Starts at END, so single-finger moves are ignored until a second pointer appears.
     */
    private GestureState state = GestureState.END;
    public TransformListener transformListener;
    public DragListener dragListener;
    /**
     * Running product of the accepted scale factors.
     */
    private float scale = 1;
    private float minScale;
    private final ScaleGestureHandler gestureListener = new ScaleGestureHandler();
    private final ScaleGestureDetector scaleDetector;
    private float lastX;
    private float lastY;
    /**
     * Id of the pointer whose position drives drag deltas; -1 after endGesture.
     */
    private int activePointer;
    private boolean tracking;

    public ScaleAndDragController(Context context) {
        scaleDetector = new ScaleGestureDetector(context, gestureListener);
    }

    private boolean handleDrag(MotionEvent event) {
        int index = event.findPointerIndex(activePointer);
        float x = event.getX(index);
        float y = event.getY(index);
        float dx = event.getX(index) - lastX;
        float dy = event.getY(index) - lastY;
        // A pointer-up only moves the state to PRE_END, so the next move rebases the drag instead
        // of jumping.
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            setState(GestureState.PRE_END);
            return true;
        }
        switch (state) {
            case PRE_END:
                // The first move after a pointer change only records the position, so no delta
                // comes from the switch.
                setState(GestureState.DRAG);
                lastX = x;
                lastY = y;
                break;

            case DRAG:
                dragMatrix.reset();
                dragMatrix.postTranslate(-lastX, -lastY);
                // Translating by -last and then by last+delta gives a net shift of (dx, dy). For
                // example, from (100,50) to (110,45) the shift is (10,-5).
                dragMatrix.postTranslate(lastX + dx, lastY + dy);
                if (dragListener != null) {
                    dragListener.onMatrixChanged(dragMatrix);
                }
                lastX = x;
                lastY = y;
        }
        return true;
    }

    private void updatePointers(MotionEvent event) {
        int index = event.getActionIndex();
        int pointer = event.getPointerId(index);
        if (pointer == activePointer) {
            // When the tracked pointer lifts, tracking moves to the other of the first two
            // indices, and the last position is taken from it.
            index = (index == 0) ? 1 : 0;
            int pointerId = event.getPointerId(index);
            activePointer = pointerId;
            index = event.findPointerIndex(pointerId);
            lastX = event.getX(index);
            lastY = event.getY(index);
            return;
        }
        index = event.findPointerIndex(activePointer);
        lastX = event.getX(index);
        lastY = event.getY(index);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Masked action codes: 0 down, 1 up, 2 move, 3 cancel, 5 pointer down, 6 pointer up.
        switch (MotionEventCompat.getActionMasked(event)) {
            case 0:
                activePointer = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                tracking = true;
                // Returns false so the caller can still handle the touch as a single-finger
                // action.
                return false;

            case 1:
                // Ends quietly and returns false when no gesture was running. Otherwise it falls
                // through to the cancel case and is consumed.
                if (state == GestureState.END) {
                    endGesture();
                    return false;
                }

            case 3:
                endGesture();
                return true;

            case 6:
                scaleDetector.onTouchEvent(event);
                updatePointers(event);
                handleDrag(event);
                return true;

            case 5:
                scaleDetector.onTouchEvent(event);
                setState(GestureState.PRE_END);
                return true;

            case 2:
                if (!tracking) {
                    return false;
                }
                if (state == GestureState.END) {
                    return false;
                }
                // The detector may move the state to SCALE or PRE_END, so the state is checked
                // again afterward.
                scaleDetector.onTouchEvent(event);
                if (state == GestureState.END) {
                    return true;
                }
                if (state == GestureState.SCALE) {
                    return true;
                }
                return handleDrag(event);

            default:
                return true;
        }
    }

    public void endGesture() {
        setState(GestureState.END);
        lastX = 0;
        lastY = 0;
        activePointer = -1;
    }

    public interface TransformListener {
        void onMatrixChanged(Matrix matrix);
    }

    private enum GestureState {
        SCALE,
        DRAG,
        PRE_END,
        END
    }

    private class ScaleGestureHandler
        extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float lastFocusX = 0;
        private float lastFocusY = 0;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            int max = 100;
            float s = scale * factor;
            // A factor that would push the total outside the range from minScale to 100 is
            // dropped, and no matrix is sent for it.
            boolean min = s < ScaleAndDragController.this.minScale;
            boolean max2 = s > max;
            if (min || max2) {
                Logger.log(TAG, "onScale: min=%b, max=%b", min, max2);
            } else {
                scale = s;
                float x = detector.getFocusX();
                float y = detector.getFocusY();
                scaleMatrix.reset();
                scaleMatrix.postTranslate(-x, -y);
                scaleMatrix.postScale(factor, factor);
                float dx = x - lastFocusX;
                float dy = y - lastFocusY;
                // The matrix scales about the current focus, then shifts by how far the focus
                // moved. For example, a focus moving from (200,300) to (210,300) with factor 1.05
                // scales about (210,300) and moves right by 10.
                scaleMatrix.postTranslate(dx + x, dy + y);
                lastFocusX = x;
                lastFocusY = y;
                if (transformListener != null) {
                    transformListener.onMatrixChanged(scaleMatrix);
                }
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            setState(GestureState.SCALE);
            // Starting at the current focus makes the first focus shift zero.
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            setState(GestureState.PRE_END);
            Logger.debug(TAG, "onScaleEnd: factor=%f", scale);
        }
    }

    private void setState(GestureState state) {
        this.state = state;
    }

    public float getScale() {
        return scale;
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    public interface DragListener {
        void onMatrixChanged(Matrix matrix);
    }

    private static final String TAG = "DrawingView::DrawingViewScaleAndDragController";

    public void setScale(float scale) {
        this.scale = scale;
    }
}
