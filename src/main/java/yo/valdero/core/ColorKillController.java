/*
 * Runs a seed-point color kill on a mask bitmap sized like the view's photo, and keeps PNG
 * snapshots of earlier masks for undo. A tap inside the photo bounds samples the seed pixel. Work
 * then moves between a handler on the constructing thread's looper and a private worker thread.
 * The source bitmap is set on the first; the mask is prepared, erased at the seed and queued for
 * PNG compression on the second. maskReady guards maskBytes, so undo, reset and reloadMask wait
 * for any pending compression. Listeners hear started, done and finished in that order, and done
 * is called on the worker thread.
 */
package yo.valdero.core;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import image.bitmap.BitmapAllocationHelper;
import log.Logger;
import yo.lib.valdero.colorkill.ColorKiller;

/**
 * Serves as the callback for both handlers, so handleMessage runs on whichever thread owns the
 * target handler of each message.
 */
public class ColorKillController implements Handler.Callback {
    private Handler workerHandler;
    private boolean preparing;
    /**
     * Closed from compressAsync until the worker has written maskBytes; open at every other time.
     */
    private ConditionVariable maskReady;
    private RectF bounds;
    private boolean touching;
    /**
     * Time of the last recorded touch, used to limit move updates to one every 250 ms.
     */
    private long lastEventTime = 0;
    private float touchX = 0;
    private float touchY = 0;
    /**
     * Set at once by destroy, so messages still queued are dropped before the worker frees its
     * resources.
     */
    private boolean released;
    private ColorKiller killer;
    private SeedPoint seed;
    private ColorKillListener listener;
    private Bitmap mask;
    /**
     * PNG bytes of earlier masks, with the newest last; undo pops from the end.
     */
    private List<byte[]> undoStack = new ArrayList<>();
    /**
     * PNG encoding of the current mask, or null when no encoded mask exists yet.
     */
    private byte[] maskBytes;
    private DrawingView view;

    public ColorKillController(DrawingView view) {
        this.view = view;
        this.killer = new ColorKiller(view.getMaskColor());
        HandlerThread thread = new HandlerThread("ColorKillController handler thread");
        thread.start();
        workerHandler = new Handler(thread.getLooper(), this);
        uiHandler = new Handler(this);
        maskReady = new ConditionVariable();
        // Starts open so the first awaitMaskBytes returns straight away, with null.
        maskReady.open();
    }

    private void compressMask() {
        Logger.log(TAG, "compressMask: ...");
        long startTime = System.currentTimeMillis();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so decoding these bytes later restores the mask exactly.
        mask.compress(Bitmap.CompressFormat.PNG, 100, out);
        maskBytes = out.toByteArray();
        Logger.log(TAG, "compressMask: finished in %d ms", System.currentTimeMillis() - startTime);
    }

    private void compressAsync() {
        Logger.log(TAG, "compressAsync:");
        maskReady.close();
        // Posted to the worker queue, so the compression runs after the current worker message has
        // returned.
        workerHandler.post(() -> ColorKillController.this.compressMaskAndOpen());
    }

    private byte[] awaitMaskBytes() {
        maskReady.block();
        return maskBytes;
    }

    private void compressMaskAndOpen() {
        compressMask();
        maskReady.open();
    }

    private void notifyColorKillFinished() {
        Logger.log(TAG, "onColorKillFinished");
        if (released) {
            return;
        }
        if (listener != null) {
            listener.onColorKillFinished();
        }
    }

    private class SeedPoint {
        int seedColor;
        int seedX;
        int seedY;
    }

    private static final String TAG = "ColorKillController";
    private static final int MSG_COLOR_KILL_STARTED = 2;
    private static final int MSG_COLOR_KILL_DONE = 3;
    private static final int MSG_NOTIFY_FINISHED = 4;

    private void release() {
        workerHandler.getLooper().quit();
        workerHandler = null;
        // Runs on the worker thread as its final task; after quit, later posts to workerHandler
        // are not handled.
        killer.recycleOverlay();
        killer = null;
        BitmapAllocationHelper.recycleBitmap(mask);
        mask = null;
        if (!undoStack.isEmpty()) {
            undoStack.clear();
        }
    }

    private void startColorKill(int x, int y) {
        Logger.log(TAG, "onStartColorKill: x=%d, y=%d", x, y);
        if (listener != null) {
            listener.onColorKillStarted();
        }
        seed = new SeedPoint();
        Bitmap photo = view.getPhoto();
        // The touch position is used directly as photo pixel coordinates; the bounds check in
        // onTouch keeps it inside the photo.
        seed.seedColor = photo.getPixel(x, y);
        seed.seedX = x;
        seed.seedY = y;
        Message message = uiHandler.obtainMessage(MSG_COLOR_KILL_STARTED);
        message.sendToTarget();
    }

    private void prepareMask() {
        preparing = true;
        if (mask != null) {
            // Before a new kill overwrites the mask, the encoding of the current mask is pushed so
            // undo can return to it.
            undoStack.add(awaitMaskBytes());
            Logger.log(TAG, "prepareMask: saving mask to stack. Stack size %d", undoStack.size());
        }
        if (mask == null) {
            // On the first kill, or after reset or a full undo, a blank mask matching the photo is
            // allocated; it has no encoding yet.
            mask = BitmapAllocationHelper.createBlankBitmapLike(view.getPhoto());
            maskBytes = null;
        }
        preparing = false;
    }

    private void recordTouch(long time, float x, float y) {
        lastEventTime = time;
        touchX = x;
        touchY = y;
    }

    public void destroy() {
        released = true;
        workerHandler.post(() -> ColorKillController.this.releaseOnWorker());
    }

    @Override
    public boolean handleMessage(Message message) {
        Logger.debug(TAG, "handleMessage: %s", message);
        switch (message.what) {
            case MSG_COLOR_KILL_STARTED:
                // Skips a kill that was requested after destroy.
                if (released) {
                    break;
                }
                killer.setSourceBitmap(view.getPhoto());
                // Hands off to the worker, where the mask work is done.
                Message next = workerHandler.obtainMessage(MSG_COLOR_KILL_DONE);
                next.sendToTarget();
                break;

            // Runs on the worker thread, after the source bitmap has been set.
            case MSG_COLOR_KILL_DONE:
                prepareMask();
                killer.setResultBitmap(mask);
                killer.setTolerance(seed.seedColor);
                killer.eraseAt(seed.seedX, seed.seedY);
                compressAsync();
                if (listener != null) {
                    listener.onColorKillDone();
                }
                // Posts the finished notice back to the handler on the constructing thread.
                uiHandler.obtainMessage(MSG_NOTIFY_FINISHED).sendToTarget();
                break;

            case MSG_NOTIFY_FINISHED:
                notifyColorKillFinished();
        }
        return true;
    }

    public void onTouch(MotionEvent event, float x, float y) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touching = true;
            recordTouch(System.currentTimeMillis(), x, y);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // The kill uses the last recorded point, not the point of the up event. For a tap,
            // this is the down position.
            float tx = touchX;
            float ty = touchY;
            if (touching) {
                boolean contains = bounds.contains(tx, ty);
                if (contains) {
                    startColorKill((int) tx, (int) ty);
                }
            }
            touching = false;
        } else if (System.currentTimeMillis() - lastEventTime >= 250) {
            recordTouch(System.currentTimeMillis(), x, y);
        }
        view.invalidate();
    }

    public void reloadMask() {
        // Waits for any pending compression so the bytes match the latest kill.
        byte[] bytes = awaitMaskBytes();
        boolean hasMask = bytes != null;
        Logger.log(TAG, "reloadMask: hasMask=%b", hasMask);
        if (!hasMask) {
            return;
        }
        BitmapAllocationHelper.recycleBitmap(mask);
        mask = BitmapAllocationHelper.decodeBitmap(bytes);
    }

    public void reset() {
        Logger.log(TAG, "reset");
        // Waits for the worker to finish encoding before the mask and its bytes are discarded.
        maskReady.block();
        BitmapAllocationHelper.recycleBitmap(mask);
        mask = null;
        maskBytes = null;
        undoStack.clear();
    }

    public void updateBounds() {
        Bitmap photo = view.getPhoto();
        // Used in onTouch; this must run before the first completed tap.
        bounds = new RectF(0, 0, photo.getWidth(), photo.getHeight());
    }

    public interface ColorKillListener {
        void onColorKillStarted();
        void onColorKillDone();
        void onColorKillFinished();
    }

    public void undo() {
        Logger.log(TAG, "undo: stack size %d", undoStack.size());
        if (mask == null) {
            Logger.log(TAG, "undo: nothing to do");
            return;
        }
        // A pending compression must end before maskBytes is replaced.
        maskReady.block();
        BitmapAllocationHelper.recycleBitmap(mask);
        mask = null;
        // With no snapshots left, undo returns to the no-mask state.
        if (undoStack.isEmpty()) {
            maskBytes = null;
            return;
        }
        long start = System.currentTimeMillis();
        // The popped snapshot becomes the current encoding, so the next kill pushes it again.
        maskBytes = undoStack.remove(undoStack.size() - 1);
        mask = BitmapAllocationHelper.decodeBitmap(maskBytes);
        Logger.log(TAG, "undo: restoring from stack time %d ms", System.currentTimeMillis() - start);
    }

    private void releaseOnWorker() {
        release();
    }

    public void endTouch() {
        touching = false;
    }

    public Bitmap getMask() {
        return mask;
    }

    public Handler getWorkerHandler() {
        return workerHandler;
    }

    public boolean hasMask() {
        return mask != null;
    }

    public void clearUndoStack() {
        undoStack.clear();
    }

    public void setListener(ColorKillListener listener) {
        this.listener = listener;
    }

    private Handler uiHandler;
}
