/*
 * Records freehand strokes as paths with a paint snapshot for each one. It supports two pen types:
 * a red pen drawn with SRC_ATOP and a clearing pen in transparent color drawn with SRC. During a
 * gesture the live path grows and is drawn with penPaint. On release, the stroke is kept only if
 * its bounds meet the padded photo rect, and then it is copied into the record list. composeResult
 * and drawPenOverlay mask strokes against a bitmap with DST_IN. getRedPathLength gives a rough
 * measure of how much red has been drawn.
 */
package yo.valdero.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import log.Logger;

public class PathController {
    private int penType;
    /**
     * Reused in drawPenOverlay so the live stroke replaces the destination pixels instead of
     * blending with them.
     */
    private final PorterDuffXfermode srcXfermode;
    /**
     * DST_IN keeps the pixels already drawn only where the drawn bitmap has alpha, scaled by that
     * alpha.
     */
    private final Paint bitmapPaint;
    private final DrawingView view;
    private final Paint eraserPaint;
    private final Paint penPaint;
    private boolean drawing;
    private final Path path;
    /**
     * Scratch paint that is overwritten from penPaint or a record before each use.
     */
    private final Paint mergePaint;
    private PathListener listener;
    private final Canvas canvas;
    private List<PathRecord> paths = new ArrayList<PathRecord>();

    private static final String TAG = "PathController";

    /**
     * A saved stroke. paint is a copy made when the stroke ended, so later pen changes leave it
     * unchanged.
     */
    public static class PathRecord {
        public int penType;
        public Paint paint;
        Path path;
    }

    public PathController(DrawingView drawingView) {
        this.view = drawingView;
        this.path = new Path();

        eraserPaint = new Paint();
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        eraserPaint.setAntiAlias(false);

        penPaint = new Paint();
        penPaint.setStyle(Paint.Style.STROKE);
        penPaint.setStrokeJoin(Paint.Join.ROUND);
        penPaint.setStrokeCap(Paint.Cap.ROUND);
        penPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        penPaint.setAntiAlias(false);

        bitmapPaint = new Paint();
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        mergePaint = new Paint();
        srcXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
        new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

        canvas = new Canvas();
    }

    private void savePath() {
        Logger.debug(TAG, "onSavePath");
        PathRecord record = new PathRecord();
        // The path and paint are copied because the live path is reset next and penPaint changes
        // with the pen type.
        record.path = new Path(this.path);
        record.paint = new Paint(penPaint);
        record.penType = this.penType;
        paths.add(record);
        path.reset();
    }

    private boolean isPathInBounds() {
        RectF pathBounds = new RectF();
        // Passing false gives bounds from control points, which can be slightly larger than the
        // drawn curve.
        path.computeBounds(pathBounds,  false);
        RectF imageBounds = new RectF(view.getPaddingX(),
                view.getPaddingY(),
                view.getPaddingX() + view.getPhoto().getWidth(),
                view.getPaddingY() + view.getPhoto().getHeight());
        // intersect shrinks imageBounds to the overlap and returns true only if the rectangles
        // overlap. A stroke counts as inside if any part of its bounds falls on the photo.
        return imageBounds.intersect(pathBounds);
    }

    public void cancel() {
        Logger.log(TAG, "cancel");
        path.reset();
        drawing = false;
    }

    /**
     * Draws the live stroke first and then every saved stroke with its own paint.
     */
    public void drawAll(Canvas canvas) {
        canvas.drawPath(this.path, penPaint);
        for (PathRecord p : paths) {
            canvas.drawPath(p.path, p.paint);
        }
    }

    public void drawLast(Canvas canvas) {
        // Requires at least one saved record; with an empty list, get throws
        // IndexOutOfBoundsException.
        PathRecord lastPath = paths.get(paths.size() - 1);
        canvas.drawPath(lastPath.path, lastPath.paint);
    }

    public void drawPenOverlay(Canvas destCanvas, Bitmap overlay) {
        mergePaint.set(penPaint);
        mergePaint.setXfermode(srcXfermode);
        // The live stroke is drawn in SRC mode, replacing the destination. For the red pen, the
        // overlay then trims the stroke to the overlay's alpha.
        destCanvas.drawPath(this.path, mergePaint);
        // pen type 1 is the red pen
        if (penType == 1) {
            destCanvas.drawBitmap(overlay, 0, 0, bitmapPaint);
        }
    }

    public void composeResult(Canvas destCanvas, Bitmap dest, Bitmap source) {
        Logger.log(TAG, "drawResult");
        // dest is cleared and filled with all strokes in SRC mode, so a later clearing stroke
        // erases earlier red strokes where they overlap.
        dest.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(dest);
        Paint paint = new Paint();
        PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
        for (PathRecord record : paths) {
            paint.set(record.paint);
            paint.setXfermode(xfermode);
            canvas.drawPath(record.path, paint);
            // pen type 2 is the clearing pen
            if (record.penType == 2) {
                // Clearing strokes are also drawn straight onto destCanvas with their transparent
                // SRC paint, which erases those pixels there.
                destCanvas.drawPath(record.path, record.paint);
            }
        }
        // Masks the stroke layer by the source bitmap's alpha, then draws the result over
        // destCanvas.
        canvas.drawBitmap(source, 0, 0, bitmapPaint);
        destCanvas.drawBitmap(dest, 0, 0, null);
    }

    /**
     * Adds stroke width plus measured length for each red record. Each float addition is truncated
     * to int: width 10 then length 35.7 gives 10, then 45.
     */
    public int getRedPathLength() {
        Logger.debug(TAG, "getRedPathLength: stack size=%d", paths.size());
        if (paths.isEmpty()) {
            return 0;
        }
        int result = 0;
        for (int index = 0; index < paths.size(); index++) {
            PathRecord record = paths.get(index);
            if (record.penType != 1) {
                continue;
            }
            Path path = record.path;
            Paint paint = record.paint;
            PathMeasure measure = new PathMeasure(path, false);
            float pathLength = measure.getLength();
            result += paint.getStrokeWidth();
            if (pathLength > 0) {
                result += pathLength;
            }
        }
        Logger.debug(TAG, "getRedPathLength: result=%d", result);
        return result;
    }

    public boolean onTouchEvent(MotionEvent event, float x, float y) {
        float strokeWidth = view.getPenStrokeWidth();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onPathStarted();
                }
                path.moveTo(x, y);
                // The tiny segment makes a tap produce a non-empty path that is drawn as a round
                // dot.
                path.rLineTo(0.1f, 0.1f);
                // Width is fixed when the stroke starts; changes made during the gesture apply to
                // the next stroke.
                penPaint.setStrokeWidth(strokeWidth);
                drawing = true;
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                if (!path.isEmpty()) {
                    boolean pathInBounds = isPathInBounds();
                    if (!pathInBounds) {
                        Logger.log(TAG, "onTouchEvent: skipping path cause out of rect.");
                        // The out-of-bounds stroke was never saved, so only the live path is
                        // discarded.
                        path.reset();
                    } else {
                        savePath();
                        if (listener != null && pathInBounds) {
                            listener.onPathCommitted();
                        }
                        path.reset();
                    }
                }
                break;
            default:
                // Actions such as cancel or extra-pointer events are not consumed, and the live
                // path is left as it is.
                return false;
        }
        return true;
    }

    public void popPathRecord() {
        Logger.log(TAG, "popPathRecord");
        if (!paths.isEmpty()) {
            int index = paths.size() - 1;
            paths.remove(index);
        }
    }

    public void reset() {
        Logger.log(TAG, "reset");
        paths.clear();
        path.reset();
    }

    public void setPenType(int penType) {
        Logger.log(TAG, "setPenType: type=%d", penType);
        // Only types 1 and 2 change penPaint; any other value just updates penType.
        this.penType = penType;
        switch (penType) {
            case 2:
                penPaint.setColor(0);
                penPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                break;
            case 1:
                penPaint.setColor(0xFFDC0000);
                penPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                break;
        }
    }

    public void undo() {
        Logger.log(TAG, "undo: stack size %d", paths.size());
        if (paths.isEmpty()) {
            Logger.log(TAG, "undo: nothing to do");
            return;
        }
        paths.remove(paths.size() - 1);
    }

    public void drawPen(Canvas canvas) {
        canvas.drawPath(this.path, penPaint);
    }

    public PathRecord getLastPath() {
        // Requires at least one saved record, like drawLast.
        return paths.get(paths.size() - 1);
    }

    public int getPenType() {
        return penType;
    }

    public boolean isDrawing() {
        return drawing;
    }

    public boolean hasPath() {
        return !path.isEmpty();
    }

    public void clearPaths() {
        paths.clear();
    }

    public interface PathListener {
        void onPathStarted();
        void onPathCommitted();
    }

    public void setListener(PathListener listener) {
        this.listener = listener;
    }
}
