/*
 * Shows a photo scaled into the view and lets the user drag a horizon line, drawn as a bubble
 * thumb with a multiply-tinted area below it. The horizon level is stored in photo pixel
 * coordinates. updateMatrices builds photoToView and its inverse. Drawing uses photoToView to map
 * the level onto the view, and touch handling uses the inverse to turn a drag position back into a
 * photo row. A level of -1 means no horizon: only the photo is drawn and touches are ignored.
 * Changes go to HorizonLevelListener, with fromUser true only on release after a drag.
 * previewChanged fires on size changes and when a different photo arrives after layout.
 */
package yo.valdero.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Insets
import android.graphics.LightingColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import app.ui.MatrixUtils
import log.Logger
import kotlin.math.roundToInt
import yo.app.R

class PreviewPhotoView(context: Context?, attrs: AttributeSet?) : View(context, attrs) {
    fun setHorizonLevelChanged(horizonLevelChanged: Boolean) {
        this.horizonLevelChanged = horizonLevelChanged
    }

    /**
     * Sticky flag: the first drag that moves the level sets it, and only the setter clears it.
     */
    private var horizonLevelChanged: Boolean = false

    fun setInsets(insets: Insets?) {
        this.insets = insets
    }

    private var insets: Insets? = null

    fun setInCropMode(inCropMode: Boolean) {
        this.inCropMode = inCropMode
    }

    private var inCropMode: Boolean = false
    fun setHorizonLevelListener(horizonLevelListener: HorizonLevelListener?) {
        this.horizonLevelListener = horizonLevelListener
    }

    private var horizonLevelListener: HorizonLevelListener? = null
    /**
     * Bubble drawn at the horizon. Its intrinsic height also offsets the threshold and serves as
     * the thumb size.
     */
    private lateinit var thumbDrawable: Drawable
    private lateinit var photoPaint: Paint
    private lateinit var fillAreaPaint: Paint
    private var photo: Bitmap? = null
    /**
     * Photo bounds in view coordinates, recomputed by updateMatrices; stays empty until a photo
     * and a view size are known.
     */
    private var photoRect: RectF = RectF(0.0f, 0.0f, 0.0f, 0.0f)
    var horizontalPadding: Int = 0
    private var photoToView: Matrix = Matrix()
    private var viewToPhoto: Matrix = Matrix()
    /**
     * Smallest view y a drag may reach. Half the thumb height is included, so the bubble's top
     * edge sits at the configured threshold.
     */
    private var maxHorizonThreshold: Int = 0
    var previewChanged: (() -> Unit)? = null
    /**
     * -1 means no horizon is set.
     */
    private var horizonLevel: Float = -1.0f
    /**
     * Set by ACTION_DOWN or ACTION_MOVE. The release branch reports a user change only when it is
     * set.
     */
    private var touchMoved: Boolean = false
    /**
     * Scratch point reused by every matrix mapping.
     */
    private val tmpPoint: FloatArray = FloatArray(2)

    init {
        this.initPaints()
    }

    private fun initPaints() {
        val context = this.getContext()
        var fillAreaPaint = Paint()
        fillAreaPaint.setStyle(Paint.Style.FILL)
        fillAreaPaint.setColor(ContextCompat.getColor(context, R.color.sky_eraser_horizon_fill))
        // MULTIPLY blends the fill color into the photo below the horizon instead of covering it.
        fillAreaPaint.setXfermode(
            PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
        )
        this.fillAreaPaint = fillAreaPaint
        val photoPaint = Paint()
        photoPaint.setAntiAlias(true)
        this.photoPaint = photoPaint
        val thumbDrawable =
            ContextCompat.getDrawable(context, R.drawable.horizon_bubble) ?: return
        this.thumbDrawable = thumbDrawable
        // For example, a threshold dimension of 40 px and a 32 px thumb give 56.
        this.maxHorizonThreshold =
            (this.getContext().getResources()
                .getDimensionPixelSize(R.dimen.preview_horizon_level_threshold) +
                    this.thumbDrawable.getIntrinsicHeight() / 2)
    }

    private fun isInInsetArea(event: MotionEvent): Boolean {
        /* Without insets no touch is treated as being in an inset area */
        val insets: Insets = this.insets ?: return false
        // getRawX is a screen coordinate compared against this view's width. Touches inside the
        // left or right inset strips are rejected, and only on API 29 or later.
        return Build.VERSION.SDK_INT >= 29 && (event.getRawX().roundToInt() <= insets.left ||
                event.getRawX().roundToInt() >= this.getWidth() - insets.right)
    }

    private fun updateMatrices() {
        Logger.debug("PreviewPhotoView", "reconfigure")
        val photo: Bitmap? = this.photo
        // Until a photo is set, both matrices stay as they are, identity at first.
        if (photo == null) {
            Logger.debug(
                "PreviewPhotoView",
                "reconfigure: photo NOT set yet"
            )
            return
        }
        if (photo == null) {
            return
        }
        this.photoToView = Matrix()
        // Landscape photos use fitWidthBottom; square and portrait photos use fitToRectHeight.
        if (photo.getWidth() > photo.getHeight()) {
            MatrixUtils.fitWidthBottom(
                photo.getWidth(),
                photo.getHeight(),
                Rect(0, 0, this.getWidth(), this.getHeight()),
                this.photoToView
            )
        } else {
            MatrixUtils.fitToRectHeight(
                photo.getWidth(),
                photo.getHeight(),
                Rect(0, 0, this.getWidth(), this.getHeight()),
                this.photoToView
            )
        }
        this.photoRect = RectF(
            0.0f,
            0.0f,
            photo.getWidth().toFloat(),
            photo.getHeight().toFloat()
        )
        this.photoToView.mapRect(this.photoRect)
        val photoToView: Matrix = this.photoToView
        val viewToPhoto = Matrix()
        this.viewToPhoto = viewToPhoto
        // onTouchEvent uses this inverse. If photoToView cannot be inverted, Matrix.invert returns
        // false and leaves viewToPhoto as the identity matrix.
        photoToView.invert(viewToPhoto)
    }

    /**
     * Returns the lower of the two bounds on screen. With a threshold of 56 and a photo top of 120
     * it returns 120.
     */
    private fun getMaxHorizonPosition(): Float {
        val maxHorizonThreshold = this.maxHorizonThreshold
        val top: Float = this.photoRect.top
        return if (maxHorizonThreshold.toFloat() < top) top else maxHorizonThreshold
            .toFloat()
    }

    /**
     * Maps a photo row through photoToView at the photo's horizontal center. Returns 0 when there
     * is no photo.
     */
    fun mapHorizonToView(horizonLevel: Float): Float {
        val photo: Bitmap = this.photo
            ?: return 0.0f
        this.tmpPoint[0] = (photo.getWidth() / 2).toFloat()
        this.tmpPoint[1] = horizonLevel
        this.photoToView.mapPoints(this.tmpPoint)
        return this.tmpPoint[1]
    }

    protected override fun onDraw(canvas: Canvas) {
        canvas.drawColor(0.toInt())
        val photo: Bitmap =
            this.photo ?: return
        canvas.save()
        // After concat the bitmap can be drawn at photo origin, and the matrix scales and places
        // it.
        canvas.concat(this.photoToView)
        canvas.drawBitmap(photo, 0.0f, 0.0f, this.photoPaint)
        canvas.restore()
        if (this.horizonLevel == -1.0f) {
            return
        }
        val thumbPos: Int = this.getThumbVerticalPosition().toInt()
        // Tints everything from the thumb line down to the bottom of the view.
        canvas.drawRect(
            0.0f,
            thumbPos.toFloat(),
            this.getWidth().toFloat(),
            this.getHeight().toFloat(),
            this.fillAreaPaint
        )
        val thumbWidth: Int = this.thumbDrawable.getIntrinsicWidth()
        val thumbHeight: Int = this.thumbDrawable.getIntrinsicHeight()
        // The thumb is centered horizontally and vertically on thumbPos. A 400 px view and a 32 px
        // thumb give x from 184 to 216.
        val thumbX: Int = (this.getWidth() - thumbWidth) / 2
        val thumbDelta: Int = thumbHeight / 2
        this.thumbDrawable.setBounds(
            thumbX,
            thumbPos - thumbDelta,
            (this.getWidth() + thumbWidth) / 2,
            thumbPos + thumbDelta
        )
        this.thumbDrawable.draw(canvas)
    }

    protected override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        Logger.debug(
            "PreviewPhotoView",
            "onSizeChanged: w=%d, h=%d", w, h
        )
        // The matrices must match the new size before listeners read positions. The listener is
        // called with the current level, which may be -1, and fromUser false.
        this.updateMatrices()
        val horizonLevelListener = this.horizonLevelListener
        if (horizonLevelListener != null) {
            horizonLevelListener.onHorizonLevelChanged(this.horizonLevel, false)
        }
        val previewChanged = this.previewChanged
        if (previewChanged != null) {
            previewChanged()
        }
        this.invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (this.horizonLevel == -1.0f) {
            return false
        }
        if (this.isInInsetArea(event)) {
            return false
        }
        // 0, 1 and 2 are ACTION_DOWN, ACTION_UP and ACTION_MOVE. Any other action, such as cancel,
        // is not handled.
        if (event.getAction() != 2 &&
            event.getAction() != 0
        ) {
            if (event.getAction() != 1) {
                return false
            }
            Logger.debug(
                "PreviewPhotoView",
                "onTouchEvent: myHorizonLevel=%f", this.horizonLevel
            )
            if (this.touchMoved) {
                // Setting the same value makes changed false, so this only redraws. The explicit
                // call below then reports fromUser true.
                this.setHorizonLevel(this.horizonLevel)
                val horizonLevelListener = this.horizonLevelListener
                if (horizonLevelListener != null) {
                    horizonLevelListener.onHorizonLevelChanged(this.horizonLevel, true)
                }
            }
            return true
        }
        this.touchMoved = true
        var newY: Float = event.getY()
        val limit: Float = this.getMaxHorizonPosition()
        // The clamps apply in this order: the top limit, then 0, then the view height, then the
        // photo top. A y of 30 with a limit of 120 becomes 120, and a y past the height becomes
        // the height.
        if (limit != -1.0f && event.getY() <= limit) {
            newY = limit
        } else if (event.getY() < 0.0f) {
            newY = 0.0f
        } else if (event.getY() >= this.getHeight()) {
            newY = this.getHeight().toFloat()
        }
        val minY: Float = this.photoRect.top
        if (newY < minY) {
            newY = minY
        }
        // Only the y of the mapped point is used; x is just the view center.
        this.tmpPoint[0] = this.getWidth() / 2.0f
        this.tmpPoint[1] = newY
        this.viewToPhoto.mapPoints(this.tmpPoint)
        val newHorizonLevel: Float = this.tmpPoint[1]
        if (newHorizonLevel != this.horizonLevel && !this.horizonLevelChanged) {
            this.horizonLevelChanged = true
        }
        // During a drag, setHorizonLevel reports each change with fromUser false.
        this.setHorizonLevel(newHorizonLevel)
        this.invalidate()
        return true
    }

    fun setColorFilter(colorFilter: LightingColorFilter?) {
        // Filters the photo bitmap only; the tinted area and the thumb are drawn with other
        // paints.
        this.photoPaint.setColorFilter(colorFilter)
        this.invalidate()
    }

    fun setHorizonLevel(horizonLevel: Float) {
        // Exact float comparison, so any different value counts as a change.
        val changed: Boolean = horizonLevel != this.horizonLevel
        this.horizonLevel = horizonLevel
        if (changed) {
            val horizonLevelListener: HorizonLevelListener? = this.horizonLevelListener
            if (horizonLevelListener != null) {
                horizonLevelListener.onHorizonLevelChanged(horizonLevel, false)
            }
        }
        this.invalidate()
    }

    /**
     * Applies the same half-thumb offset as initPaints, so thumbDrawable must already be loaded.
     */
    fun setMaxHorizonThreshold(maxHorizonThreshold: Int) {
        val result: Int =
            maxHorizonThreshold + this.thumbDrawable.getIntrinsicHeight() / 2
        this.maxHorizonThreshold = result
        this.invalidate()
    }

    fun setPhoto(photo: Bitmap) {
        Logger.debug(
            "PreviewPhotoView",
            "setPhoto: w=%d, h=%d", photo.getWidth(), photo.getHeight()
        )
        // Identity comparison: setting the same Bitmap again still recomputes the matrices but
        // does not fire previewChanged. A width of 0 means no layout yet, and onSizeChanged fires
        // it later.
        val newPhotoSet: Boolean = this.photo !== photo
        this.photo = photo
        this.updateMatrices()
        this.invalidate()
        if (newPhotoSet && this.getWidth() != 0) {
            val previewChanged: (() -> Unit)? = this.previewChanged
            if (previewChanged != null) {
                previewChanged()
            }
        }
    }

    fun isHorizonLevelChanged(): Boolean {
        return this.horizonLevelChanged
    }

    /**
     * Does not redraw or reset the matrices or photoRect. The next onDraw draws nothing after
     * clearing.
     */
    fun clearPhoto() {
        this.photo = null
    }

    fun getHorizonLevel(): Float {
        return this.horizonLevel
    }

    fun getPhoto(): Bitmap? {
        return this.photo
    }

    /**
     * Returns the live RectF, which updateMatrices replaces with a new object.
     */
    fun getPhotoRect(): RectF {
        return this.photoRect
    }

    fun getPhotoToView(): Matrix {
        return this.photoToView
    }

    fun getThumbSize(): Int {
        return this.thumbDrawable.getIntrinsicHeight()
    }

    /**
     * horizon level mapped to a vertical
     * position on the view
     */
    fun getThumbVerticalPosition(): Float {
        return this.mapHorizonToView(this.horizonLevel)
    }

    /**
     * notified when the
     * horizon level changes
     */
    interface HorizonLevelListener {
        /**
         * fromUser is true only when a drag ends with a release.
         */
        fun onHorizonLevelChanged(horizonLevel: Float, fromUser: Boolean)
    }

    companion object
}
