/*
 * Turns single-pointer drags into translations of a base matrix owned by the caller. onTouchEvent
 * tracks one pointer and its last position. Each move builds a translation from the delta, lets
 * the editor clamp it, post-concatenates the result onto baseMatrix and notifies the listener.
 * When the tracked finger lifts while others stay down, tracking switches to another pointer.
 * pause stops moves from being applied, and resume re-reads positions so motion made during the
 * pause is skipped.
 */
package app.ui;

import android.graphics.Matrix;
import android.graphics.Point;
import android.view.MotionEvent;

import androidx.core.view.MotionEventCompat;

import log.Logger;

import yo.valdero.core.editor.LayersCoordinator;

public class TouchMoveHelper {

    private Point lastPoint;
    private float lastX;
    private float lastY;
    private boolean active;
    private int activePointerId;
    private final Matrix baseMatrix;
    private Matrix transform;
    private final LayersCoordinator editor;
    private float[] matrixValues;
    private OnMoveListener listener;

    public TouchMoveHelper(Matrix baseMatrix, LayersCoordinator editor) {
        this.transform = new Matrix();
        this.matrixValues = new float[9];
        this.active = false;
        this.activePointerId = -1;
        this.baseMatrix = baseMatrix;
        this.editor = editor;
    }

    /**
     * Handles a secondary pointer going up. If it is the tracked pointer, tracking moves to index
     * 0, or to index 1 when index 0 is the one lifting, and lastX/lastY restart there so the next
     * move makes no jump. Otherwise only the tracked pointer's position is re-read.
     */
    private void handlePointerUp(MotionEvent event) {
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);
        if (pointerId == this.activePointerId) {
            this.lastPoint = new Point();
            this.lastPoint.set((int) event.getX(pointerIndex), (int) event.getY(pointerIndex));
            int newPointerId = pointerIndex == 0 ? event.getPointerId(1) : event.getPointerId(0);
            this.activePointerId = newPointerId;
            int newPointerIndex = event.findPointerIndex(newPointerId);
            this.lastX = event.getX(newPointerIndex);
            this.lastY = event.getY(newPointerIndex);
            Logger.logf("TouchMoveHelper", "handlePointerUp: switching to pointer %d, lastX=%f, lastY=%f", newPointerIndex, this.lastX, this.lastY);
            return;
        }
        int activeIndex = event.findPointerIndex(this.activePointerId);
        this.lastX = event.getX(activeIndex);
        this.lastY = event.getY(activeIndex);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // The cases are masked action codes: 0 down, 1 up, 2 move, 3 cancel and 6 secondary
        // pointer up.
        switch (MotionEventCompat.getActionMasked(event)) {
            case 0:
                this.activePointerId = event.getPointerId(0);
                this.lastX = event.getX();
                this.lastY = event.getY();
                this.active = true;
                return true;
            case 1:
            case 3:
                reset();
                return true;
            case 2:
                if (!this.active) {
                    return false;
                }

                int pointerIndex = event.findPointerIndex(this.activePointerId);
                float currentX = event.getX(pointerIndex);
                float currentY = event.getY(pointerIndex);
                // For example, lastX 100 and a move to 110 give deltaX 10.
                float deltaX = event.getX(pointerIndex) - this.lastX;
                float deltaY = event.getY(pointerIndex) - this.lastY;

                this.transform.reset();
                this.transform.postTranslate(deltaX, deltaY);
                // A null result applies no translation, but lastX/lastY still advance below, so
                // the rejected motion is dropped instead of building up.
                Matrix clampedTransform = this.editor.clampTranslation(this.transform);
                boolean transformed = false;

                if (clampedTransform != null) {
                    this.baseMatrix.postConcat(clampedTransform);
                    // The returned matrix replaces transform, which the next move resets.
                    this.transform = clampedTransform;
                    this.transform.getValues(this.matrixValues);
                    transformed = true;
                    // The listener fires only when the position actually changed.
                    if (!(this.lastY == currentY && this.lastX == currentX) && this.listener != null) {
                        this.listener.onMoved();
                    }
                }

                this.lastX = currentX;
                this.lastY = currentY;
                return transformed;
            case 6:
                handlePointerUp(event);
                return false;
            default:
                return false;
        }
    }

    /**
     * Unlike reset, pause keeps the pointer id and last position, so resume can continue the same
     * gesture.
     */
    public void pause() {
        Logger.log("TouchMoveHelper", "pause");
        this.active = false;
    }

    public void reset() {
        this.active = false;
        this.lastX = 0.0f;
        this.lastY = 0.0f;
        this.activePointerId = -1;
        this.lastPoint = null;
    }

    public void resume(MotionEvent event) {
        Logger.logf("TouchMoveHelper", "resume: event=%s", event);
        int action = MotionEventCompat.getActionMasked(event);
        if (action == MotionEvent.ACTION_POINTER_UP) {
            handlePointerUp(event);
        } else if (action == MotionEvent.ACTION_MOVE) {
            // A move re-syncs the last coordinates to the tracked pointer, which needs
            // activePointerId to be kept from the current gesture.
            int activeIndex = event.findPointerIndex(this.activePointerId);
            this.lastX = event.getX(activeIndex);
            this.lastY = event.getY(activeIndex);
        }
        this.active = true;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setListener(OnMoveListener listener) {
        this.listener = listener;
    }

    public interface OnMoveListener {
        void onMoved();
    }
}
