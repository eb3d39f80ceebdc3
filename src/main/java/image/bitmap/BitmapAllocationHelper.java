/*
 * Creates, decodes, compresses and recycles bitmaps while keeping one static count of allocations
 * for debug logging. createBitmap, createBlankBitmapLike and decodeBitmap each add one to the
 * count, and recycleBitmap takes one away for a non-null bitmap. The logged value is therefore
 * allocations minus recycles since the last resetCounter. compressToPng and decodeBitmap time
 * their work and log the elapsed milliseconds.
 */
package image.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cg.TaggedLog;

import java.io.ByteArrayOutputStream;

public class BitmapAllocationHelper {

    /**
     * Shared by all callers; changed only by the count helpers and resetCounter.
     */
    private static volatile int allocationCount = 0;

    public static byte[] compressToPng(Bitmap bitmap) {
        String TAG = "BitmapAllocationHelper";
        TaggedLog.debug(TAG, "compress: compressing ...");
        long started = System.currentTimeMillis();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the 100 quality argument does not reduce the data; the whole bitmap
        // is written to the in-memory stream.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] compressedData = bos.toByteArray();

        long finished = System.currentTimeMillis();
        long compressTime = finished - started;
        TaggedLog.debug(TAG, "compress: compressing finished in %d ms", compressTime);
        return compressedData;
    }

    public static Bitmap createBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Clearing to 0 makes every pixel fully transparent black.
        bitmap.eraseColor(0);
        countAllocation();
        return bitmap;
    }

    /**
     * Copies only the width and height of source; the new bitmap is always ARGB_8888 and empty,
     * whatever the source's config or content.
     */
    public static Bitmap createBlankBitmapLike(Bitmap source) {
        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0);
        countAllocation();
        return bitmap;
    }

    public static Bitmap decodeBitmap(byte[] compressedData) {

        String TAG = "BitmapAllocationHelper";

        TaggedLog.debug(TAG, "decode: started");
        long started = System.currentTimeMillis();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Requests a mutable bitmap so callers can draw into or modify the decoded result.
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeByteArray(compressedData, 0, compressedData.length, options);

        long finished = System.currentTimeMillis();
        long elapsed = finished - started;
        TaggedLog.debug(TAG, "decode: finished in %d ms", elapsed);
        countDecodeAllocation();
        return bitmap;
    }

    private static void countAllocation() {
        allocationCount++;
        TaggedLog.verbose("BitmapAllocationHelper", "allocation: counter %d", allocationCount);
    }

    private static void countDecodeAllocation() {
        allocationCount++;
        TaggedLog.verbose("BitmapAllocationHelper", "allocation: (decode) counter %d", allocationCount);
    }

    private static void countRecycle() {
        allocationCount--;
        TaggedLog.verbose("BitmapAllocationHelper", "recycle: counter %d", allocationCount);
    }

    /**
     * Null is ignored and leaves the count unchanged; a non-null bitmap is recycled and must not
     * be used afterwards.
     */
    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
            countRecycle();
        }
    }

    /**
     * Sets the count back to zero without recycling anything, so later logs count from here.
     */
    public static void resetCounter() {
        allocationCount = 0;
    }
}
