/*
 * Drives a single StrokeTool while the view is in the SELECT_SKY_PIXEL or COLOR_ERASER state.
 * startTool creates the tool with the current stroke width. Each down event in those states sets
 * it up again from the view: erasing mode, padding offset, RTL, inverted draw matrix, draw cache
 * and a radius of photo scale plus 3. It then feeds it points until the up event. startTool must
 * run before a down event in those states, because createTool uses the stored tool.
 */
package yo.valdero.core;

import android.graphics.Canvas;
import android.view.MotionEvent;

import tools.StrokeTool;
import app.util4.DisplayUtils;

public class ToolController {
    private final DrawingView view;
    /**
     * Refers to the same object as tool during a stroke, and is null between strokes.
     */
    private StrokeTool activeTool;
    private StrokeTool tool;
    private final float density;
    private int strokeWidth;
    private float strokeScale;

    public ToolController(DrawingView view) {
        this.view = view;
        density = view.getContext().getResources().getDisplayMetrics().density;
    }

    private StrokeTool createTool() {
        StrokeTool result = null;
        switch (view.getState()) {
            case SELECT_SKY_PIXEL:
            case COLOR_ERASER:
                // Reuses the one tool from startTool instead of making a new one.
                result = tool;
                result.setErasing(true);
                result.setOffset(view.getPaddingX(), view.getPaddingY());
                result.setRtl(DisplayUtils.isRtl(view));
                result.setInvertedMatrix(view.getInvertedDrawMatrix());
                result.setDrawCache(view.getDrawCache());
                result.setRadius(view.getPhotoScale() + 3.0F);
                break;
        }
        return result;
    }

    public void releaseTool() {
        if (tool != null) {
            tool.release();
            tool = null;
        }
    }

    public void drawActive(Canvas canvas) {
        if (activeTool != null) {
            activeTool.draw(canvas);
        }
    }

    public void onTouchEvent(MotionEvent event, float x, float y) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isToolActive()) {
                    activeTool = createTool();
                    // Size is density divided by stroke scale, truncated. Density 3 with scale 1.5
                    // gives 2; with scale 4 it gives 0.
                    activeTool.setSize((int)(1.0f * density / strokeScale));
                    activeTool.addPoint(x, y);
                }
                break;

            case MotionEvent.ACTION_UP:
                endStroke();
                break;

            case MotionEvent.ACTION_MOVE:
                if (activeTool != null) {
                    activeTool.addPoint(x, y);
                }
                break;
        }
    }

    public void startTool() {
        tool = new StrokeTool();
        tool.setWidth(strokeWidth);
    }

    private boolean isToolActive() {
        switch (view.getState()) {
            case SELECT_SKY_PIXEL:
            case COLOR_ERASER:
                return true;
        }
        return false;
    }

    public void endStroke() {
        // Only drops the reference; the tool itself stays until releaseTool.
        activeTool = null;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setStrokeScale(float strokeScale) {
        this.strokeScale = strokeScale;
    }
}
