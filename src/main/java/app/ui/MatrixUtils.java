/*
 * Matrix and rectangle helpers for fitting a display-sized image into a view rectangle. The fit
 * methods add postScale and then postTranslate to outMatrix, so the offset is in view pixels after
 * scaling. The rotated variants first add a rotation and then measure with swapped sides for
 * quarter turns. keepInside grows and shifts one rectangle until it covers another, and
 * interpolateRect blends two rectangles.
 */
package app.ui;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import transform.PhotoTransform;

public final class MatrixUtils {

    /**
     * Grows tempRectF in place, keeping its aspect ratio, until it is at least as large as rectF
     * on both axes. A negative padding makes inset expand: e.g. a 100x50 rect (ratio 2) against a
     * 200-wide target gets padding -100 and inset(-50, -25), which makes it 200x100.
     */
    public static void keepInside(RectF tempRectF, RectF rectF) {
        float ratio = tempRectF.width() / tempRectF.height();

        if (tempRectF.width() < rectF.width()) {
            float padding = tempRectF.width() - rectF.width();
            tempRectF.inset(padding / 2, padding / ratio / 2);
        }

        if (tempRectF.height() < rectF.height()) {
            float padding = tempRectF.height() - rectF.height();
            tempRectF.inset(padding * ratio / 2, padding / 2);
        }

        // Once it is large enough, the rectangle is slid so that no edge lies inside rectF: a left
        // edge past rectF.left moves to it, a right edge short of rectF.right shifts the whole
        // rect right, and the same holds vertically.
        if (tempRectF.width() >= rectF.width() && tempRectF.height() >= rectF.height()) {
            if (tempRectF.left > rectF.left) {
                tempRectF.offsetTo(rectF.left, tempRectF.top);
            }

            if (tempRectF.top > rectF.top) {
                tempRectF.offsetTo(tempRectF.left, rectF.top);
            }

            if (tempRectF.right < rectF.right) {
                tempRectF.offset(rectF.right - tempRectF.right, 0);
            }

            if (tempRectF.bottom < rectF.bottom) {
                tempRectF.offset(0, rectF.bottom - tempRectF.bottom);
            }
        }
    }

    /**
     * Scales the image so its height equals the rect's height and centers it horizontally; e.g. a
     * 1000x500 image in a 400x250 rect gets scale 0.5 and offsetX -50, cropping 50 px on each
     * side.
     */
    public static void fitToRectHeight(int displayWidth, int displayHeight, Rect rect, Matrix outMatrix) {
        float scale = (float) rect.height() / displayHeight;
        float offsetX = rect.left + (rect.width() - scale * displayWidth) / 2.0f;
        float offsetY = rect.top;

        outMatrix.postScale(scale, scale);
        outMatrix.postTranslate(offsetX, offsetY);
    }

    public static void fitRotatedBottom(int displayWidth, int displayHeight, Rect rect, int rotation, Matrix outMatrix) {
        PhotoTransform.rotate(outMatrix, rotation, displayWidth, displayHeight);
        // For quarter turns (90 or 270) the sides are swapped so scaling uses the rotated size;
        // 180 keeps them.
        if ((rotation / 90) % 2 != 0) {
            int tmp = displayWidth;
            displayWidth = displayHeight;
            displayHeight = tmp;
        }

        float scale = (float) rect.width() / displayWidth;
        float offsetX = rect.left;
        float offsetY = rect.top + rect.height() - scale * displayHeight;

        outMatrix.postScale(scale, scale);
        outMatrix.postTranslate(offsetX, offsetY);
    }

    public static void fitWidthBottom(int displayWidth, int displayHeight, Rect rect, Matrix outMatrix) {
        float scale = (float) rect.width() / displayWidth;
        float offsetX = rect.left;
        // Scales to the rect's width and aligns the image bottom with the rect bottom, so a tall
        // image extends above rect.top.
        float offsetY = rect.top + rect.height() - scale * displayHeight;

        outMatrix.postScale(scale, scale);
        outMatrix.postTranslate(offsetX, offsetY);
    }

    public static void fitRotatedCenter(int displayWidth, int displayHeight, Rect rect, Matrix outMatrix, int rotation) {
        PhotoTransform.rotate(outMatrix, rotation, displayWidth, displayHeight);
        if ((rotation / 90) % 2 != 0) {
            int tmp = displayWidth;
            displayWidth = displayHeight;
            displayHeight = tmp;
        }

        float scale = (float) rect.width() / displayWidth;
        float offsetX = rect.left;
        // rect.height() / 2 is integer division, so an odd height puts the center half a pixel
        // higher.
        float offsetY = rect.top + rect.height() / 2 - scale * displayHeight / 2.0f;

        outMatrix.postScale(scale, scale);
        outMatrix.postTranslate(offsetX, offsetY);
    }

    /**
     * Blends each edge linearly: t 0 gives src, 1 gives dest and 0.5 the midpoint. Each edge reads
     * only its own fields, so rect may be src or dest.
     */
    public static void interpolateRect(RectF rect, float t, RectF src, RectF dest) {
        rect.left = src.left * (1 - t) + dest.left * t;
        rect.top = src.top * (1 - t) + dest.top * t;
        rect.right = src.right * (1 - t) + dest.right * t;
        rect.bottom = src.bottom * (1 - t) + dest.bottom * t;
    }
}
