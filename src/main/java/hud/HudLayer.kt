package hud

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import rs.lib.mp.pixi.Point2
import yo.valdero.core.editor.LayersCoordinator

/**
 * The app's screen drawn over the photo being cropped, with the frame where the landscape shows.
 */
class HudLayer(
    context: Context,
    private val coordinator: LayersCoordinator,
    private val orientation: Int,
    private var hudImage: Bitmap?,
    private val rect: Rect
) {
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    /**
     * The size of the photo area on screen: the frame where the landscape shows.
     */
    fun getPhotoSize(): Point2 = coordinator.createFrameRect().let { Point2(it.width().toFloat(), it.height().toFloat()) }

    /**
     * The frame in screen coordinates.
     */
    fun getFrameRect(): Rect = coordinator.createFrameRect()

    fun draw(canvas: Canvas) {
        val image = hudImage ?: return
        canvas.drawBitmap(image, null, rect, paint)
    }

    fun release() {
        hudImage = null
    }
}
