/*
 * Custom Android view that shows a photo and lets the user build a result mask over it, using
 * marker strokes and a selection mask from ColorKillController, with pan, zoom and step-by-step
 * undo. Touches are mapped through the inverse of drawMatrix into photo coordinates. Depending on
 * state and brush type, they go to the gesture handler, the tool overlay, the mask controller or
 * the path controller. Layers are composited off screen: resultMask with the selection mask into
 * editorCache, then the photo and editorCache into drawCache, which onDraw paints through
 * drawMatrix. Undo records hold either a PNG snapshot of resultMask or a drawn path, and undo runs
 * on the mask controller's worker handler and is finished on the UI thread. setPhoto must run
 * before drawing, touches or undo, because it creates the bitmaps and canvases everything else
 * draws into.
 */
package yo.valdero.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.ConditionVariable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Keep;

import app.core2.CrashReporter;

import app.util3.Utils;

import log.Logger;

import image.bitmap.BitmapAllocationHelper;

import transform.PhotoTransform;

import yo.app.R;
import yo.valdero.core.PathController.PathRecord;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class DrawingView extends View {

    private static final String tag = "DrawingView";
    /**
     * Base pen size in dp; getPenStrokeWidth converts it to pixels through dpToPx, which also
     * divides by the current zoom.
     */
    private static final float MAX_TOUCH_SIZE = 50.0F;
    /**
     * Stored in UndoRecord.tag for marker-path records; in this class the tag is only read by
     * UndoRecord.toString for logging.
     */
    private static final String BLUE_BRUSH_TAG = "blue";
    private static final String RED_BRUSH_TAG = "red";

    private ScaleAndDragController gestureHandler;
    /**
     * editorCanvas draws into editorCache and drawCacheCanvas into drawCache; both bitmaps have
     * the photo's size.
     */
    private Canvas editorCanvas, drawCacheCanvas;
    private Bitmap drawCache;
    private Paint overlayPaint, maskPaint, markerPaint, drawCachePaint, squarePaint, clearPaint;

    /**
     * Targets resultMask and is re-pointed with setBitmap whenever resultMask is replaced by a
     * decoded snapshot.
     */
    private Canvas resultCanvas = null;
    /**
     * Re-pointed at the controller's current mask bitmap by syncRedCanvas; accepted marker strokes
     * are drawn into it.
     */
    private Canvas maskCanvas = new Canvas();
    private Bitmap resultMask = null;
    private Bitmap editorCache;

    private ColorKillController maskController;
    /**
     * Holds the marker strokes; its start and commit events are wired to this view in the
     * constructor.
     */
    private final PathController colorKillEngine = new PathController(this);

    private BrushType brushType;
    private OnEditListener editListener;
    /**
     * Set by undo and cleared by finishUndo, so a second undo is refused until the first has
     * rebuilt the cache.
     */
    private boolean undoInProgress;
    private ColorKillUiCallback uiCallback;
    /**
     * Unrotated photo bounds, created in setPhoto and mapped by getPhotoScale.
     */
    private RectF photoRect;

    @Keep
    public enum BrushType {YELLOW_PEN, RED_PEN, BLUE_PEN, SMART_ERASER}

    @Keep
    public enum State {SIMPLE_EDIT, SELECT_SKY_PIXEL, PAINT_OVER_AREA, COLOR_ERASER}

    @Keep
    public enum UndoRecordType {YELLOW_MASK, MARKER_PATH, RED_MASK}

    /**
     * Every call site checks for a null callback first, so registering one is optional.
     */
    public interface ColorKillUiCallback {
        void onUndoStarted();

        void onUndoFinished();

        void onMaskCreated();

        void onMaskChanged();

        void onMaskReset();

        void onUndoEmpty();

        void onPathRejected();

        void onPathDrawn();
    }

    /**
     * Space kept free around the photo when setPhoto computes the fit scale; setMargins only takes
     * effect on the next setPhoto.
     */
    private class Margins {
        public Margins(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        int left, top, right, bottom;
    }

    /**
     * Undo stack entry. id matches the colorKillId that was current when the record was pushed,
     * and records made without one keep 0. data holds a PNG snapshot of resultMask from before the
     * change, and path is non-null only for blue strokes drawn while no mask existed.
     */
    private static class UndoRecord {
        UndoRecordType type;
        int id;
        byte[] data;
        public PathRecord path;
        public String tag = "";

        @Override
        public String toString() {
            return super.toString() + String.format(Locale.US, ": type=%s, id=%d, tag=%s", type, id, tag);
        }
    }

    /**
     * Defaults to 2; in this class it is only stored and returned.
     */
    private int colorKillerMode = 2;
    private Margins margins = new Margins(0, 0, 0, 0);
    /**
     * Used as a stack whose top is the last element.
     */
    private List<UndoRecord> undoStack = new LinkedList<>();
    /**
     * PNG of the mask passed to setPhoto, kept so resetChanges can return to it; null when no mask
     * was given.
     */
    private byte[] originalMaskData;

    public void setMargins(int left, int top, int right, int bottom) {
        margins = new Margins(left, top, right, bottom);
    }

    // Drawing config
    private boolean needsRedraw = false;
    /**
     * Gates onDraw, handleTouch and buildDrawCache. setPhoto sets it true at its end, and recycle
     * or setResultMask(null) set it false.
     */
    private boolean photoLoaded = false;
    private int photoWidth, photoHeight;
    /**
     * Offset between editor and photo coordinates; setPhoto sets both to 0.
     */
    private int paddingX, paddingY;

    /**
     * Returns the live instance, which pan and zoom update in place and setPhoto replaces with a
     * new object.
     */
    public Matrix getInvertedDrawMatrix() {
        return invertedDrawMatrix;
    }

    /**
     * Maps photo coordinates to view coordinates. Each change is followed by recomputing
     * invertedDrawMatrix, because handleTouch maps touches with the inverse.
     */
    private Matrix drawMatrix = new Matrix();
    private Matrix invertedDrawMatrix = new Matrix();
    private Paint xferPaint = new Paint();
    private State state = State.SIMPLE_EDIT;
    /**
     * Incremented by startColorKillPixel. Records pushed during one session share this value, so
     * popColorKillUndoRecords can remove them together on commit.
     */
    private int colorKillId = 0;
    private ToolController overlay;
    /**
     * PNG snapshot of resultMask as of the last save or commit; restoreRedBuffer decodes it, and
     * null means a blank result.
     */
    private byte[] redBufferData;
    /**
     * Created open. The block-then-close and open pairs bracket each read or swap of resultMask,
     * since undo replaces that bitmap on the worker thread.
     */
    private ConditionVariable bufferLock = new ConditionVariable(true);
    private Context context;

    /**
     * Degrees. renderRotatedBitmap handles 90, 180 and 270, and an odd number of quarter turns
     * swaps width and height.
     */
    private int photoRotation;

    /**
     * Photo-sized scratch bitmap for the pen overlay; commitColorKill also uses it as a blank base
     * when there is no snapshot.
     */
    private Bitmap colorKillBitmap;
    private Canvas colorKillCanvas;

    /**
     * Cleared by recycle so no touch reaches released bitmaps.
     */
    private boolean touchEnabled = true;

    public void setOnEditEventListener(OnEditListener eventListener) {
        editListener = eventListener;
    }

    /**
     * Posted to the UI thread by undoLastRecord. The cache is rebuilt before the flag is cleared,
     * so a new undo can only start after the composite reflects the previous one.
     */
    private void finishUndo() {
        buildDrawCache();
        undoInProgress = false;
        if (uiCallback != null) uiCallback.onUndoFinished();
        invalidate();
    }

    /**
     * postConcat applies the gesture delta in view space after the existing mapping.
     */
    private void onMatrixPan(Matrix matrix) {
        drawMatrix.postConcat(matrix);
        drawMatrix.invert(invertedDrawMatrix);
        invalidate();
    }

    /**
     * Same composition as onMatrixPan, applied to scale gestures.
     */
    private void onMatrixZoom(Matrix matrix) {
        drawMatrix.postConcat(matrix);
        drawMatrix.invert(invertedDrawMatrix);
        invalidate();
    }

    public interface OnEditListener {
        void onEdit();
    }

    /**
     * Delegates with defStyle 0.
     */
    public DrawingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        {
            // The background that onDraw paints depends on this resource flag.
            boolean nightMode = context.getResources().getBoolean(R.bool.isNightMode);
            nightBackgroundColor = nightMode ? 0x202124 : 0xffffff;
        }

        // initPaints calls setBrushType, which uses colorKillEngine. That field is initialized at
        // its declaration, so it exists at this point, and state is still SIMPLE_EDIT, so the
        // colour-eraser branch is skipped.
        initPaints();

        // When a stroke starts, maskCanvas is pointed at the current mask; when a stroke is
        // committed, onPathDrawingFinished decides whether it is kept.
        colorKillEngine.setListener(new PathController.PathListener() {
            @Override
            public void onPathStarted() {
                refreshRedCanvas();
            }

            @Override
            public void onPathCommitted() {
                onPathDrawingFinished();
            }
        });
        maskController = new ColorKillController(this);
        // A finished selection pushes a YELLOW_MASK record tagged with the current colorKillId and
        // recomposites. onColorKillDone then snapshots resultMask through saveCurrentRedBuffer.
        maskController.setListener(new ColorKillController.ColorKillListener() {
            @Override
            public void onColorKillFinished() {
                UndoRecord undoRecord = new UndoRecord();
                undoRecord.type = UndoRecordType.YELLOW_MASK;
                undoRecord.id = colorKillId;
                pushUndoRecord(undoRecord);
                buildDrawCache();
                invalidate();
                if (uiCallback != null) uiCallback.onMaskCreated();
                if (uiCallback != null) uiCallback.onMaskChanged();
            }

            @Override
            public void onColorKillStarted() {
                if (uiCallback != null) uiCallback.onMaskReset();
            }

            @Override
            public void onColorKillDone() {
                saveCurrentRedBuffer();
            }
        });
        overlay = new ToolController(this);

        // Drag and transform deltas from the gesture handler are folded into drawMatrix.
        gestureHandler = new ScaleAndDragController(context);
        gestureHandler.dragListener = this::onMatrixPan;
        gestureHandler.transformListener = this::onMatrixZoom;
    }

    /**
     * Chooses the fate of a committed stroke. With no mask, a red stroke is discarded and a blue
     * one is stored as a path record and drawn straight into resultMask. With a mask, blue strokes
     * are always kept and red ones only when they touch a non-zero mask pixel. A kept stroke is
     * drawn into the mask, and the mask is then composited into editorCache behind existing
     * pixels.
     */
    private void onPathDrawingFinished() {
        Logger.log(tag, "onPathDrawingFinished");
        if (brushType == BrushType.RED_PEN && !maskController.hasMask()) {
            colorKillEngine.reset();
            if (uiCallback != null) uiCallback.onPathRejected();
            return;
        }
        if (brushType == BrushType.BLUE_PEN && !maskController.hasMask()) {
            // The path travels in the undo record so drawMarkerPaths can replay it after
            // resultMask is restored from a snapshot; reset empties the engine afterwards.
            PathRecord pathRecord = colorKillEngine.getLastPath();
            colorKillEngine.reset();
            UndoRecord undoRecord = new UndoRecord();
            undoRecord.type = UndoRecordType.MARKER_PATH;
            undoRecord.path = pathRecord;
            undoRecord.tag = BLUE_BRUSH_TAG;
            pushUndoRecord(undoRecord);
            resultCanvas.drawPath(pathRecord.path, pathRecord.paint);
            return;
        }
        if (!maskController.hasMask()) return;
        PathRecord pathRecord = colorKillEngine.getLastPath();
        boolean isBluePen = brushType == BrushType.BLUE_PEN;
        // Blue strokes skip the intersection test, so the pixel scan only runs for other brushes.
        boolean drawOverSky = isBluePen || pathIntersectsMask(pathRecord.path, pathRecord.paint, paddingX, paddingY);
        if (drawOverSky) {
            UndoRecord undoRecord = new UndoRecord();
            undoRecord.type = UndoRecordType.MARKER_PATH;
            undoRecord.id = colorKillId;
            undoRecord.tag = isBluePen ? BLUE_BRUSH_TAG : RED_BRUSH_TAG;
            pushUndoRecord(undoRecord);
            // maskCanvas was pointed at the mask when the stroke started, through
            // refreshRedCanvas.
            colorKillEngine.drawLast(maskCanvas);
            editorCanvas.drawBitmap(maskController.getMask(), 0, 0, markerPaint);
            if (uiCallback != null) uiCallback.onPathDrawn();
        } else if (brushType == BrushType.RED_PEN) {
            Logger.log(tag, "onPathDrawingFinished: skipping because path does NOT intersects with mask");
            colorKillEngine.popPathRecord();
            if (uiCallback != null) uiCallback.onPathRejected();
        }
    }

    /**
     * Pops every record at the top whose id equals colorKillId and stops at the first different
     * id. Example: ids [1, 2, 2] with colorKillId 2 pops two records and leaves [1].
     */
    private void popColorKillUndoRecords() {
        Logger.log(tag, "popColorKillUndoRecords: stack size %d", undoStack.size());
        if (undoStack.isEmpty())
            return;
        UndoRecord top = undoStack.get(undoStack.size() - 1);
        int count = 0;
        while (top != null && top.id == colorKillId) {
            count++;
            undoStack.remove(undoStack.size() - 1);
            top = undoStack.isEmpty() ? null : undoStack.get(undoStack.size() - 1);
        }
        Logger.log(tag, "popColorKillUndoRecords: popped %d records", count);
    }

    private void pushUndoRecord(UndoRecord undoRecord) {
        Logger.log(tag, "pushUndoRecord: %s", undoRecord);
        undoStack.add(undoRecord);
    }


    /**
     * Reloads the mask, re-points maskCanvas at the bitmap getMask returns afterwards, and replays
     * all remaining strokes into it, so the mask matches the path list after an undo.
     */
    private void clearColorKillMask() {
        if (!maskController.hasMask()) return;
        maskController.reloadMask();
        syncRedCanvas();
        colorKillEngine.drawAll(maskCanvas);
    }

    /**
     * With a null mask the canvas keeps its previous target.
     */
    private void syncRedCanvas() {
        if (maskController.getMask() != null)
            maskCanvas.setBitmap(maskController.getMask());
    }

    /**
     * Clears resultMask. With no snapshot it stays blank; otherwise the bitmap is replaced by the
     * decoded snapshot under the lock and resultCanvas is re-pointed. Callers then replay strokes
     * on top.
     */
    private void restoreRedBuffer() {
        Logger.log(tag, "restoreRedBuffer");
        long ts = System.currentTimeMillis();
        resultMask.eraseColor(0);
        if (redBufferData == null) return;

        bufferLock.block();
        bufferLock.close();
        BitmapAllocationHelper.recycleBitmap(resultMask);
        resultMask = BitmapAllocationHelper.decodeBitmap(redBufferData);
        resultCanvas.setBitmap(resultMask);
        bufferLock.open();

        long finished = System.currentTimeMillis() - ts;
        Logger.log(tag, "restoreRedBuffer: finished in %d ms", finished);
    }

    /**
     * Moves the current snapshot into the top record and takes a fresh snapshot of resultMask, so
     * each record holds the buffer from before it. It only fills records whose data is still null
     * and whose type is not YELLOW_MASK or RED_MASK, so each record is snapshotted at most once.
     */
    private void saveCurrentRedBuffer() {
        Logger.log(tag, "saveCurrentRedBuffer");
        if (undoStack.isEmpty())
            return;
        UndoRecord last = undoStack.get(undoStack.size() - 1);
        if (last.data != null)
            return;
        switch (last.type) {
            case YELLOW_MASK:
            case RED_MASK:
                return;
        }
        last.data = redBufferData;
        redBufferData = BitmapAllocationHelper.compressToPng(resultMask);
        Logger.log(tag, "saveCurrentRedBuffer: finished");
    }

    /**
     * markerPaint uses DST_OVER, so the mask is drawn behind pixels already present. The 180
     * alphas, out of 255, make the editor layer translucent over the photo in drawCache.
     */
    private void initPaints() {
        markerPaint = new Paint();
        markerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

        // set default brush type
        setBrushType(BrushType.RED_PEN);

        maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        maskPaint.setAntiAlias(false);

        overlayPaint = new Paint();
        overlayPaint.setAlpha(180);
        overlayPaint.setAntiAlias(false);

        squarePaint = new Paint();
        squarePaint.setAlpha(180);
        squarePaint.setAntiAlias(false);
        squarePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

        drawCachePaint = new Paint();
        drawCachePaint.setAlpha(180);
        drawCachePaint.setAntiAlias(false);

        clearPaint = new Paint();
        clearPaint.setAntiAlias(false);
    }

    /**
     * Full recomposite. editorCache is created lazily at the photo's size, which needs photo to be
     * set even when photoLoaded is false. editorCache gets resultMask with the mask behind it,
     * then drawCache gets the photo and editorCache at alpha 180. The lock keeps a worker-thread
     * swap of resultMask from interleaving.
     */
    private void buildDrawCache() {
        Logger.log(tag, "buildDrawCache");
        if (editorCache == null) {
            editorCache = BitmapAllocationHelper.createBlankBitmapLike(photo);
            editorCanvas = new Canvas(editorCache);
        }
        if(!photoLoaded) {
            Logger.log(tag, "buildEditorCache: photo recycled or null!!!");
            return;
        }
        editorCache.eraseColor(0);
        bufferLock.block();
        bufferLock.close();
        editorCanvas.drawBitmap(resultMask, 0, 0, null);
        Bitmap maskBitmap = maskController.getMask();
        if (maskBitmap != null) {
            editorCanvas.drawBitmap(maskBitmap, 0, 0, markerPaint);
        }
        drawCache.eraseColor(0);
        drawCacheCanvas.drawBitmap(photo, 0, 0, maskPaint);
        drawCacheCanvas.drawBitmap(editorCache, 0, 0, drawCachePaint);
        bufferLock.open();
    }

    /**
     * Incremental composite used while a stroke is in progress, cheaper than buildDrawCache. If
     * the photo bitmap is recycled, state is sent to the crash reporter and nothing is drawn.
     */
    private void drawEditorLayers() {
        if (photo.isRecycled()) {
            Bitmap threshold = maskController.getMask();
            CrashReporter.setBoolean("photoLoaded", photoLoaded);
            CrashReporter.setString("brushType", brushType.name());
            CrashReporter.setInt("penType", colorKillEngine.getPenType());
            CrashReporter.setString("state", state.name());
            CrashReporter.setString("mask", (threshold == null) ? "null" : threshold.isRecycled() ? "recycled" : threshold.toString());
            CrashReporter.setString("photo", (photo == null) ? "null" : photo.isRecycled() ? "recycled" : photo.toString());
            CrashReporter.setInt("undoStackSize", undoStack.size());
            CrashReporter.logException(new IllegalStateException("Photo is NOT available"));
            return;
        }
        // A blue stroke is drawn into both the editor layer and resultMask as it moves, and
        // drawCache is refreshed without being erased first.
        if (colorKillEngine.getPenType() == BrushType.BLUE_PEN.ordinal()) {
            colorKillEngine.drawPen(editorCanvas);
            colorKillEngine.drawPen(resultCanvas);
            drawCacheCanvas.drawBitmap(photo, 0, 0, null);
            drawCacheCanvas.drawBitmap(editorCache, 0, 0, drawCachePaint);
        }
        Utils.failIfFalse(colorKillEngine.getPenType() == BrushType.BLUE_PEN.ordinal() || maskController.hasMask(), "Mask null");
        // Without a mask only the blue branch above can draw anything.
        if (!maskController.hasMask()) return;
        Utils.failIfFalse(!maskController.getMask().isRecycled(), "Mask recycled");
        if (maskController.getMask().isRecycled()) {
            Bitmap threshold = maskController.getMask();
            CrashReporter.setBoolean("photoLoaded", photoLoaded);
            CrashReporter.setString("brushType", brushType.name());
            CrashReporter.setInt("penType", colorKillEngine.getPenType());
            CrashReporter.setString("state", state.name());
            CrashReporter.setString("mask", (threshold == null) ? "null" : threshold.isRecycled() ? "recycled" : threshold.toString());
            CrashReporter.setInt("undoStackSize", undoStack.size());
            CrashReporter.logException(new IllegalStateException("Color kill Mask is NOT available"));
            return;
        }

        // The pen overlay is rendered against the mask into colorKillBitmap and then copied over
        // editorCache.
        colorKillEngine.drawPenOverlay(colorKillCanvas, maskController.getMask());

        editorCanvas.drawBitmap(colorKillBitmap, 0, 0, null);
        drawCache.eraseColor(0);
        drawCacheCanvas.drawBitmap(photo, 0, 0, null);
        drawCacheCanvas.drawBitmap(editorCache, 0, 0, drawCachePaint);
    }


    /**
     * Cancels any stroke in progress in all three controllers and recomposites. handleTouch calls
     * it when a pan or zoom takes over a touch that may have started a stroke.
     */
    public void resetEditor() {
        colorKillEngine.cancel();
        maskController.endTouch();
        overlay.endStroke();
        buildDrawCache();
        needsRedraw = false;
    }

    /**
     * Runs on the worker thread. YELLOW_MASK undoes the selection, restores the snapshot and
     * replays trailing path records. MARKER_PATH without a path drops the last engine stroke,
     * rebuilds the mask from the remaining strokes and redraws them all. With a path, it restores
     * the record's own snapshot and replays the remaining paths. RED_MASK returns resultMask to
     * its pre-commit snapshot.
     */
    private void undoLastRecord() {
        UndoRecord lastRecord = undoStack.remove(undoStack.size() - 1);
        Logger.log(tag, "undo: last record %s", lastRecord);
        switch (lastRecord.type) {
            case YELLOW_MASK: {
                maskController.undo();
                restoreRedBuffer();
                drawMarkerPaths(resultCanvas);
                break;
            }
            case MARKER_PATH: {
                if (lastRecord.path == null) {
                    colorKillEngine.undo();
                    clearColorKillMask();
                    restoreRedBuffer();
                    colorKillEngine.drawAll(resultCanvas);
                } else {
                    // When the record carries no snapshot, the current redBufferData is restored
                    // instead.
                    if (lastRecord.data != null)
                        redBufferData = lastRecord.data;
                    restoreRedBuffer();
                    drawMarkerPaths(resultCanvas);
                }
                break;
            }
            case RED_MASK: {
                undoColorKillRecord(lastRecord);
                // Path records directly under the commit are drawn again on top of the restored
                // snapshot.
                if (!undoStack.isEmpty() && undoStack.get(undoStack.size() - 1).path != null)
                    drawMarkerPaths(resultCanvas);
                break;
            }
        }

        // View.post moves the recomposite, invalidate and callbacks back to the UI thread.
        post(this::finishUndo);
    }

    /**
     * Finds the run of path-carrying records at the top of the stack and draws it oldest first.
     * Example: [RED_MASK, P1, P2] walks index from 2 down to 0, sets it to 1 and draws P1 then P2.
     * If the top has no path, index becomes the size and nothing is drawn. An empty stack leaves
     * -1 and also draws nothing.
     */
    private void drawMarkerPaths(Canvas canvas) {
        int index = -1;
        if (!undoStack.isEmpty()) {
            index = undoStack.size() - 1;
            while (index >= 0 && undoStack.get(index).path != null)
                index--;
            index++;
        }
        if (index >= 0)
            for (int i = index; i < undoStack.size(); i++) {
                UndoRecord e = undoStack.get(i);
                PathRecord path = e.path;
                canvas.drawPath(path.path, path.paint);
            }
    }

    private void setState(State state) {
        Logger.log(tag, "setState: state=%s, prev=%s", state, this.state);
        this.state = state;
    }

    /**
     * Bakes the result into the photo's rotated frame. The output is resultMask, then the mask
     * composed through editorCache as scratch, then the photo drawn with SRC_OUT. Photo pixels
     * survive only where the result layer is transparent, and marked areas come out transparent.
     */
    private Bitmap renderRotatedBitmap(Bitmap src) {
        int originalWidth = src.getWidth();
        int originalHeight = src.getHeight();

        int resultWidth = originalWidth;
        int resultHeight = originalHeight;
        // Example: a 400×300 source at 90 degrees gives a 300×400 result.
        if (photoRotation / 90 % 2 != 0) {
            resultWidth = originalHeight;
            resultHeight = originalWidth;
        }
        Bitmap result = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_8888);
        result.eraseColor(0);

        Matrix rotationMatrix = new Matrix();
        rotationMatrix.setRotate(photoRotation);
        // Rotating by 90 maps (x, y) to (-y, x), so shifting by the source height brings the
        // content back into positive coordinates; 270 and 180 use the matching shifts.
        if (photoRotation == 90)
            rotationMatrix.postTranslate(src.getHeight(), 0);
        else if (photoRotation == 270)
            rotationMatrix.postTranslate(0, src.getWidth());
        else if (photoRotation == 180)
            rotationMatrix.postTranslate(src.getWidth(), src.getHeight());

        Canvas c = new Canvas(result);
        c.concat(rotationMatrix);

        Paint xfer = new Paint();
        xfer.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        c.drawBitmap(resultMask, 0, 0, null);

        if (maskController.getMask() != null) {
            editorCache.eraseColor(0);
            colorKillEngine.composeResult(c, editorCache, maskController.getMask());
        }

        c.drawBitmap(src, 0, 0, xfer);

        return result;
    }

    /**
     * Example: density 2 at zoom 4 turns 50 dp into 50 × 2 / 4 = 25 px. Dividing by the zoom keeps
     * the on-screen width steady as the user zooms, and the result is never below 1.
     */
    private float dpToPx(float dp) {
        return Math.max(1, dp * context.getResources().getDisplayMetrics().density / gestureHandler.getScale());
    }

    /**
     * Order matters here. The gesture handler sees the event first, and the first event it
     * consumes cancels any stroke in progress. Other events go to the overlay, then to the mask
     * controller while picking a pixel, and otherwise to the stroke engine. Red strokes are
     * refused while no mask exists.
     */
    private boolean handleTouch(MotionEvent event) {
        if (!photoLoaded) return false;
        if (!touchEnabled) return false;
        if (gestureHandler.onTouchEvent(event)) {

            if (firstTouch) {
                resetEditor();
                firstTouch = false;
            }
            invalidate();
            return true;
        } else firstTouch = true;

        float[] point = new float[]{event.getX(), event.getY()};
        invertedDrawMatrix.mapPoints(point);
        float editorX = point[0], editorY = point[1];
        // Editor coordinates come from the inverse view matrix; subtracting the padding gives
        // photo coordinates.
        float photoX = editorX - paddingX, photoY = editorY - paddingY;
        overlay.setStrokeScale(gestureHandler.getScale());
        overlay.onTouchEvent(event, editorX, editorY);
        if (state == State.SELECT_SKY_PIXEL) {
            maskController.onTouch(event, photoX, photoY);
            return true;
        }
        if (state == State.PAINT_OVER_AREA && maskController.getMask() == null && colorKillEngine.getPenType() == BrushType.RED_PEN.ordinal()) {
            if (uiCallback != null) uiCallback.onPathRejected();
            return false;
        }
        if (editListener != null)
            editListener.onEdit();
        if (!colorKillEngine.onTouchEvent(event, editorX, editorY)) return false;
        if (!isMarkerBrush()) {
            invalidate();
            return true;
        }
        int action = event.getAction();
        // Only the current stroke is redrawn while it is being drawn
        if (colorKillEngine.hasPath() && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
            // Clearing on ACTION_DOWN stops the previous stroke's overlay from showing under the
            // new one.
            if (action == MotionEvent.ACTION_DOWN) colorKillBitmap.eraseColor(0);
            drawEditorLayers();
        } else buildDrawCache();
        invalidate();
        return true;
    }

    private boolean firstTouch = true;

    /**
     * Grows the stroke's bounds by half the stroke width, shifts them into mask coordinates, and
     * reports whether any pixel in that box is non-zero; cells outside the mask are skipped.
     * Example: bounds (10,10)-(20,20) with width 8 become (6,6)-(24,24).
     */
    private boolean pathIntersectsMask(Path path,
                                       Paint paint,
                                       int xOffset,
                                       int yOffset) {
        Bitmap sample = maskController.getMask();
        RectF bounds = new RectF();

        float width = paint.getStrokeWidth() / 2;
        path.computeBounds(bounds, true);
        // Union with a rectangle that contains the original yields the enlarged rectangle.
        bounds.union(bounds.left - width, bounds.top - width, bounds.right + width, bounds.bottom + width);
        // The whole mask is read into memory on each call, so the cost grows with mask size, not
        // stroke size.
        int[] pixels = new int[sample.getWidth() * sample.getHeight()];

        sample.getPixels(pixels, 0, sample.getWidth(), 0, 0, sample.getWidth(), sample.getHeight());

        int left = (int) bounds.left - xOffset, top = (int) bounds.top - yOffset,
                right = (int) bounds.right - xOffset,
                bottom = (int) bounds.bottom - yOffset;

        for (int x = left; x <= right; x++) {
            if (x < 0 || x >= sample.getWidth()) continue;
            for (int y = top; y <= bottom; y++) {
                if (y < 0 || y >= sample.getHeight()) continue;
                int pixel = pixels[sample.getWidth() * y + x];
                if (pixel != 0) return true;
            }
        }
        return false;
    }

    /**
     * Chosen in the constructor from the night-mode resource and painted first in each onDraw.
     */
    private final int nightBackgroundColor;



    /**
     * Touch is disabled first, then each owned bitmap is recycled and its canvas detached. Once
     * photoLoaded is false, onDraw and handleTouch return early.
     */
    public void recycle() {
        Logger.log(tag, "recycle");
        touchEnabled = false;
        // recycle all resources and refs to caching view
        if (maskController != null) {
            maskController.destroy();
            maskController = null;
        }


        BitmapAllocationHelper.recycleBitmap(editorCache);
        editorCache = null;
        if (editorCanvas != null) {
            editorCanvas.setBitmap(null);
            editorCanvas = null;
        }
        BitmapAllocationHelper.recycleBitmap(resultMask);
        resultMask = null;
        if (resultCanvas != null) {
            resultCanvas.setBitmap(null);
            resultCanvas = null;
        }
        if (overlay != null) {
            overlay.releaseTool();
            overlay = null;
        }

        if (drawCache != null) {
            drawCacheCanvas.setBitmap(null);
            BitmapAllocationHelper.recycleBitmap(drawCache);
            drawCache = null;
        }

        if (colorKillBitmap != null) {
            BitmapAllocationHelper.recycleBitmap(colorKillBitmap);
            colorKillCanvas.setBitmap(null);
            colorKillBitmap = null;
        }
        photoLoaded = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Logger.log(tag, "onSizeChanged: w=%d, h=%d", w, h);
    }

    private Bitmap photo;

    /**
     * drawCache and the overlay's active tool are drawn in the same transformed space; save and
     * restore keep drawMatrix off the rest of the canvas.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!photoLoaded) return;

        canvas.drawColor(nightBackgroundColor);

        canvas.save();
        canvas.concat(drawMatrix);
        canvas.drawBitmap(drawCache, paddingX, paddingY, clearPaint);
        overlay.drawActive(canvas);
        canvas.restore();
    }

    public boolean hasPhoto() {
        return photoLoaded;
    }

    public void setColorKillerMode(int colorKillerMode) {
        this.colorKillerMode = colorKillerMode;
    }

    /**
     * Drops all undo history. If the photo came with a mask, the result and the saved buffer go
     * back to that mask; otherwise the result is a blank bitmap and no buffer is saved. Both
     * branches recycle the current result bitmap first.
     */
    public void resetChanges() {
        Logger.log(tag, "resetChanges");
        // Nothing here rebuilds the cache or invalidates the view.
        maskController.reset();
        colorKillEngine.clearPaths();
        undoStack.clear();
        redBufferData = originalMaskData;
        if (originalMaskData != null) {
            BitmapAllocationHelper.recycleBitmap(resultMask);
            resultMask = BitmapAllocationHelper.decodeBitmap(originalMaskData);
            resultCanvas.setBitmap(resultMask);
        } else {
            BitmapAllocationHelper.recycleBitmap(resultMask);
            resultMask = BitmapAllocationHelper.createBlankBitmapLike(photo);
            resultCanvas.setBitmap(resultMask);
        }
    }

    /**
     * A new id groups the records of this selection session. YELLOW_PEN switches the state to
     * SELECT_SKY_PIXEL inside setBrushType.
     */
    public void startColorKillPixel() {
        Logger.log(tag, "startColorKillPixel");
        // increment color kill id

        colorKillId++;
        setBrushType(BrushType.YELLOW_PEN);
        buildDrawCache();
    }

    public void startBlueMarking() {
        setState(State.PAINT_OVER_AREA);
        setBrushType(BrushType.BLUE_PEN);
        buildDrawCache();
    }

    /**
     * Only the sky-pixel state is changed; any other state is kept.
     */
    public void startRedMarking() {
        if (state == State.SELECT_SKY_PIXEL)
            setState(State.PAINT_OVER_AREA);
        setBrushType(BrushType.RED_PEN);
        buildDrawCache();
    }

    /**
     * Ratio of photo pixels to on-screen size. Rotated by a quarter turn, the photo width lies
     * along the mapped height. Otherwise the larger of the ratio and its inverse is taken: width
     * 1000 mapped to 500 or to 2000 both give 2.
     */
    public float getPhotoScale() {
        RectF rect = new RectF(this.photoRect);
        drawMatrix.mapRect(rect);
        float scale;
        if (photoRotation / 90 % 2 != 0) {
            scale = this.photoWidth / rect.height();
        } else {
            scale = Math.max(this.photoWidth / rect.width(), rect.width() / this.photoWidth);

        }
        return scale;
    }

    public boolean hasColorKillPath() {
        return colorKillEngine.isDrawing();
    }

    /**
     * Merges the selection into resultMask. The base is the snapshot, or a blank colorKillBitmap
     * when there is none. The session's records are dropped and older trailing paths replayed,
     * then the mask is composed in. The pushed RED_MASK record keeps the pre-commit snapshot, so
     * undo returns to it, while redBufferData takes the new one.
     */
    public void commitColorKill() {
        Logger.log(tag, "commitColorKill");
        long ts = System.currentTimeMillis();
        resultMask.eraseColor(0);
        maskController.reloadMask();
        Bitmap candidate;
        if (redBufferData != null) {
            candidate = BitmapAllocationHelper.decodeBitmap(redBufferData);
            resultCanvas.drawBitmap(candidate, 0, 0, null);
        } else {
            candidate = colorKillBitmap;
            candidate.eraseColor(0);
        }

        popColorKillUndoRecords();

        drawMarkerPaths(resultCanvas);
        colorKillEngine.composeResult(resultCanvas, candidate, maskController.getMask());
        // Only the decoded copy is recycled; colorKillBitmap is still used for drawing afterwards.
        if (redBufferData != null)
            BitmapAllocationHelper.recycleBitmap(candidate);
        maskController.reset();
        colorKillEngine.reset();

        byte[] newRedData = BitmapAllocationHelper.compressToPng(resultMask);

        UndoRecord undoRecord = new UndoRecord();
        undoRecord.type = UndoRecordType.RED_MASK;
        undoRecord.data = redBufferData;
        undoRecord.id = colorKillId;
        pushUndoRecord(undoRecord);
        Logger.log(tag, "commitColorKill: pushed to stack. Stack size %d", undoStack.size());

        redBufferData = newRedData;
        resetToSimpleEdit();

        Logger.log(tag, "commitColorKill: finished in %d ms", System.currentTimeMillis() - ts);
    }

    public void resetToSimpleEdit() {
        setState(State.SIMPLE_EDIT);
        setBrushType(BrushType.RED_PEN);
    }

    public int getColorKillerMode() {
        return colorKillerMode;
    }

    /**
     * dpToPx reads this field and the constructors do not assign it, so it must be set before
     * getPenStrokeWidth is called.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleTouch(event);
    }

    /**
     * An empty stack only notifies the callback. Otherwise the flag is set and undoLastRecord runs
     * on the mask controller's worker, with finishUndo completing it on the UI thread.
     */
    public void undo() {
        Logger.log(tag, "undo: stack %d", undoStack.size());
        if (undoStack.isEmpty()) {
            if (uiCallback != null) uiCallback.onUndoEmpty() ;
            return;
        }
        Utils.failIfTrue(undoInProgress, "Undo is already in progress");
        if (undoInProgress) {
            CrashReporter.logException(new IllegalStateException("Undo is already in progress"));
            Logger.log(tag, "Undo is already in progress. Skipping ...");
            return;
        }
        undoInProgress = true;
        if (uiCallback != null) uiCallback.onUndoStarted();
        maskController.getWorkerHandler().post(this::performUndo);
    }

    private void performUndo() {
        undoLastRecord();
    }

    public boolean hasColorKillMask() {
        return maskController.getMask() != null;
    }

    /**
     * Returns the live bitmap; undo and resetChanges recycle it and replace it with a new one.
     */
    public Bitmap getResultMask() {
        return resultMask;
    }

    /**
     * setPhoto reads this value, so set it before setPhoto.
     */
    public void setPhotoRotation(int photoRotation) {
        this.photoRotation = photoRotation;
    }

    /**
     * Does not re-point resultCanvas; a null bitmap turns off photoLoaded.
     */
    public void setResultMask(Bitmap resultMask) {
        this.resultMask = resultMask;
        if (resultMask == null)
            photoLoaded = false;
    }

    /**
     * Resets the view matrices, creates a photo-sized result and scales any given mask into it
     * uniformly by the width ratio. The mask is recycled here, so the caller must not reuse it.
     * The mask snapshot becomes both the original and the current buffer. Then the fit scale and
     * centring are set and the caches built.
     */
    public void setPhoto(Bitmap photo, Bitmap mask) {
        Logger.log(tag, "setPhoto: %s", photo);
        drawMatrix = new Matrix();
        invertedDrawMatrix = new Matrix();
        gestureHandler.endGesture();
        photoHeight = photo.getHeight();
        photoWidth = photo.getWidth();

        resultMask = BitmapAllocationHelper.createBlankBitmapLike(photo);
        resultCanvas = new Canvas(resultMask);
        if(mask != null) {
            // Mask is probably of the different size
            Matrix matrix = new Matrix();
            if(photoWidth != mask.getWidth()) {
                float scale = (float) photoWidth / mask.getWidth();
                matrix.setScale(scale, scale);
                Logger.log(tag, "setPhoto: scaling mask by %f", scale);
            }
            resultCanvas.drawBitmap(mask, matrix, null);
            mask.recycle();
            originalMaskData = redBufferData = BitmapAllocationHelper.compressToPng(resultMask);
        }

        drawCache = BitmapAllocationHelper.createBlankBitmapLike(photo);
        drawCacheCanvas = new Canvas(drawCache);

        // The rotation goes in first, so the postScale and postTranslate below act on the rotated
        // photo.
        PhotoTransform.initMatrix(drawMatrix, photoRotation, photoWidth, photoHeight);

        // Set initial scale of the photo
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        int width = photo.getWidth();
        int height = photo.getHeight();
        photoRect = new RectF(0, 0, width, height);
        {
            if (photoRotation / 90 % 2 != 0) {
                int temp = width;
                width = height;
                height = temp;
            }
        }
        {
            float scale = PhotoTransform.computeFitScale(viewWidth
                    - (this.margins.left + this.margins.right), viewHeight - (this.margins.top + this.margins.bottom), width, height);
            gestureHandler.setScale(scale);
            drawMatrix.postScale(scale, scale);
            // Centres the scaled photo. Example: a 1080×1920 view with a 4000×3000 photo and scale
            // 0.27 gives 1080×810 and offsets (0, 555); the divisions are integer.
            drawMatrix.postTranslate((viewWidth - (int) (width * scale)) / 2, (viewHeight - (int) (height * scale)) / 2);

            drawMatrix.invert(invertedDrawMatrix);

            this.photo = photo;
            paddingY = 0;
            paddingX = 0;
            // Users cannot zoom out past the scale that fits half the view.
            gestureHandler.setMinScale(PhotoTransform.computeFitScale(viewWidth / 2, viewHeight / 2, width, height));

        }
        maskController.updateBounds();
        overlay.startTool();


        Logger.log(tag, "setPhoto: w=%d, h=%d, rot=%d", width, height, photoRotation);
        photoLoaded = true;

        // Scratch bitmap for drawEditorLayers and commitColorKill.
        colorKillBitmap = BitmapAllocationHelper.createBitmap(photoWidth, photoHeight);
        colorKillCanvas = new Canvas(colorKillBitmap);

        buildDrawCache();
        requestLayout();
        invalidate();
    }

    public Bitmap getDrawCache() {
        return drawCache;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        Logger.log(tag, "setTouchEnabled: %b", touchEnabled);
        this.touchEnabled = touchEnabled;
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    /**
     * Restores resultMask from the record's snapshot, or leaves it blank when there is none, and
     * adopts that snapshot as redBufferData so the next commit builds on it. Example: the first
     * commit on a photo without a mask stores null, so undoing it gives a blank result.
     */
    public void undoColorKillRecord(UndoRecord record) {
        Logger.log(tag, "undoColorKillRecord");
        long ts = System.currentTimeMillis();
        resultMask.eraseColor(0);
        if (record.data != null) {
            bufferLock.block();
            bufferLock.close();
            BitmapAllocationHelper.recycleBitmap(resultMask);
            resultMask = BitmapAllocationHelper.decodeBitmap(record.data);
            resultCanvas.setBitmap(resultMask);
            bufferLock.open();
        }
        redBufferData = record.data;
        Logger.log(tag, "undoRecord: finished in %d ms", System.currentTimeMillis() - ts);
    }

    /**
     * Reports 0 whenever no mask exists, whatever strokes are held.
     */
    public int getColorKillRedPathLength() {
        return maskController.hasMask() ? colorKillEngine.getRedPathLength() : 0;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public float getPenStrokeWidth() {
        return dpToPx(MAX_TOUCH_SIZE);
    }

    public int getPaddingX() {
        return paddingX;
    }

    public int getPaddingY() {
        return paddingY;
    }

    /**
     * Only marker brushes use the incremental redraw in handleTouch.
     */
    public boolean isMarkerBrush() {
        return brushType == BrushType.BLUE_PEN || brushType == BrushType.RED_PEN;
    }

    public Bitmap renderRotatedPhoto() {
        return renderRotatedBitmap(photo);
    }

    public State getState() {
        return state;
    }


    /**
     * Called when a stroke starts, so strokes land in the mask that is current at that moment.
     */
    private void refreshRedCanvas() {
        syncRedCanvas();
    }

    /**
     * Leaving the colour-eraser state happens only for marker brushes. YELLOW_PEN changes the
     * state instead of the engine's pen type. The field is assigned last, after the engine is
     * updated.
     */
    public void setBrushType(BrushType brushType) {
        Logger.log(tag, "setBrushType: type=%s", brushType);

        invalidate();

        if (state == State.COLOR_ERASER) {
            switch (brushType) {
                case RED_PEN:
                case BLUE_PEN: {
                    setState(State.SIMPLE_EDIT);
                    break;
                }
                default: {
                    break;
                }
            }
        }

        switch (brushType) {
            case SMART_ERASER: {
                throw new Error("NOT implemented");
            }
            case RED_PEN: {
                colorKillEngine.setPenType(BrushType.RED_PEN.ordinal());
                break;
            }
            case BLUE_PEN: {
                colorKillEngine.setPenType(BrushType.BLUE_PEN.ordinal());
                break;
            }
            case YELLOW_PEN: {
                setState(State.SELECT_SKY_PIXEL);
                break;
            }
        }

        this.brushType = brushType;
        invalidate();
    }

    public void setColorKillerUiCallback(ColorKillUiCallback colorKillerUiCallback) {
        this.uiCallback = colorKillerUiCallback;
    }

    public int getMaskColor() {
        return -1258291456;
    }


}
