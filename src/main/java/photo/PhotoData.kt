/*
 * Holds the editing state of one landscape photo: its source (a content URI or another PhotoData),
 * sample, rotation and crop settings, its landscape info, and in-memory photo and mask bitmaps.
 * Instances come from the constructors or create and are updated by copyFrom. They travel between
 * Android components as a Parcelable, so writeToParcel and the Parcel constructor must write and
 * read the fields in the same order. The bitmaps, the mask bytes and the thumbnail are never
 * written to the parcel, so a parceled copy carries settings only. validate runs at the end of
 * every constructor and of copyFrom.
 */
package photo

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import app.core2.Config
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import java.util.Locale

class PhotoData: Parcelable {
    var keepAspect = true
    var keepCrop = true
    var isNew = true
    var isDisabled = false
    @JvmField
    var sampleSize = 0
    @JvmField
    var rotation = 0
    @JvmField
    var cropMode = 0
    var isFavorite = false
    /**
     * Kept as a string so writeString can carry it; documentUri parses it again on each read.
     */
    private var documentUriString: String? = null
    @JvmField
    var landscapeInfo: LandscapeInfo? = null
    var sourceUri: Uri? = null
        private set
    var isSaved = false
    @JvmField
    var isPreviewed = false
    @JvmField
    var sourcePhoto: PhotoData? = null
    @JvmField
    @Transient
    var maskBitmap: Bitmap? = null
    @JvmField
    @Transient
    var photoBitmap: Bitmap? = null
    /**
     * Raw mask bytes, which are not parceled. copyFrom overwrites this even with null, while it
     * keeps the current bitmaps when the other instance's are null.
     */
    var mask: ByteArray? = null
    @Transient
    private var thumbnail: Bitmap? = null
    private var isDirty = false

    constructor()

    /**
     * Copies references, not pixels, so both instances share the same bitmaps, and recycling one
     * recycles the other's. A null source throws IllegalArgumentException through require.
     */
    constructor(source: PhotoData?) {
        require(source != null) { "Can't call copy constructor on null reference!" }
        isDisabled = source.isDisabled
        documentUriString = source.documentUriString
        isFavorite = source.isFavorite
        sampleSize = source.sampleSize
        rotation = source.rotation
        cropMode = source.cropMode
        maskBitmap = source.maskBitmap
        photoBitmap = source.photoBitmap
        mask = source.mask
        landscapeInfo = source.landscapeInfo
        thumbnail = source.thumbnail
        sourceUri = source.sourceUri
        isDirty = source.isDirty
        keepAspect = source.keepAspect
        isPreviewed = source.isPreviewed
        sourcePhoto = source.sourcePhoto
        validate()
    }

    /**
     * Create photo info from a new source.
     */
    constructor(info: LandscapeInfo?, uri: Uri?) {
        landscapeInfo = info
        sourceUri = uri
        validate()
    }

    /**
     * Create photo info from existing photo.
     */
    constructor(info: LandscapeInfo?, source: PhotoData?) {
        landscapeInfo = info
        sourcePhoto = source
        validate()
    }

    /**
     * Booleans travel as ints, where 1 means true. Landscape info is rebuilt only when a manifest
     * string was written.
     */
    constructor(source: Parcel) {
        var b: Boolean = source.readInt() == 1
        isDisabled = b
        b = source.readInt() == 1
        keepCrop = b
        b = source.readInt() == 1
        isNew = b
        b = source.readInt() == 1
        keepAspect = b
        sampleSize = source.readInt()
        rotation = source.readInt()
        cropMode = source.readInt()
        b = source.readInt() == 1
        isFavorite = b
        documentUriString = source.readString()
        val landscapeIdPath = source.readString()
        val manifestJson = source.readString()
        if (manifestJson != null) {
            val id = if (landscapeIdPath != null) "file://" + landscapeIdPath else documentUriString ?: "#temp"
            val info = LandscapeInfo(checkNotNull(id))
            val manifest = LandscapeManifest()
            manifest.deserialize(manifestJson)
            info.manifest = manifest
            // The local path is restored only for photos without a document URI.
            if (documentUriString == null) {
                info.localPath = landscapeIdPath
            }
            landscapeInfo = info
        }
        sourceUri = source.readParcelable(PhotoData::class.java.classLoader)
        b = source.readInt() == 1
        isSaved = b
        b = source.readInt() == 1
        isPreviewed = b
        // The source photo is nested in a bundle, so a missing one needs no extra marker, and it
        // is read back recursively through the same constructor.
        val bundle = source.readBundle(PhotoData::class.java.classLoader)
        if (bundle != null && bundle.containsKey("sourceLandscape")) {
            sourcePhoto = bundle.getParcelable("sourceLandscape")
        }
        validate()
    }

    private fun validate() {
        if (Config.crashReportingEnabled) {
            // Here a photo counts as new when it has any source, whatever the isNew field says.
            val isNew = sourceUri != null || sourcePhoto != null
            val hasLandscapeInfo = landscapeInfo != null
            // Example: a non-favorite with no sourceUri, no sourcePhoto and a null localPath
            // throws. Adding a local path, a source, or setting isFavorite makes it pass. A null
            // landscapeInfo always throws.
            if (!hasLandscapeInfo || !isFavorite && !isNew && landscapeInfo?.localPath == null) {
                val plainInfo = String.format("isNew=%b, hasLandscapeInfo=%b, localPath=%s", isNew, hasLandscapeInfo, landscapeInfo?.localPath)
                throw RuntimeException("PhotoData instance is invalid: $plainInfo")
            }
        }
    }

    fun copyFrom(src: PhotoData) {
        isDisabled = src.isDisabled
        keepCrop = src.keepCrop
        isNew = src.isNew
        keepAspect = src.keepAspect
        // Zero counts as unset for sampleSize, cropMode and rotation, so a source with rotation 0
        // leaves this rotation as it is. Null references below likewise keep the current value.
        if (src.sampleSize != 0) {
            sampleSize = src.sampleSize
        }
        if (src.cropMode != 0) {
            cropMode = src.cropMode
        }
        if (src.rotation != 0) {
            rotation = src.rotation
        }
        isFavorite = src.isFavorite
        documentUriString = src.documentUriString
        if (src.landscapeInfo != null) {
            landscapeInfo = src.landscapeInfo
        }
        if (src.photoBitmap != null) {
            photoBitmap = src.photoBitmap
        }
        mask = src.mask
        if (src.maskBitmap != null) {
            maskBitmap = src.maskBitmap
        }
        if (src.thumbnail != null) {
            thumbnail = src.thumbnail
        }
        if (src.sourceUri != null) {
            sourceUri = src.sourceUri
        }
        sourcePhoto = src.sourcePhoto
        validate()
    }

    var documentUri: Uri?
        get() = if (documentUriString == null) null else Uri.parse(documentUriString)
        /**
         * Renamed on the JVM because this setter and setDocumentUri(Uri) would otherwise have the
         * same signature.
         */
        @JvmName("setDocumentUriOrNull") set(value) {
            documentUriString = value?.toString()
        }

    fun setDocumentUri(documentUri: Uri) {
        documentUriString = documentUri.toString()
    }

    /**
     * Recurses down the sourcePhoto chain, so recycling a derived photo also frees the bitmaps of
     * every photo it came from.
     */
    fun recycle() {
        recyclePhoto()
        recycleMask()
        sourcePhoto?.recycle()
    }

    fun recycleMask() {
        if (maskBitmap != null) {
            maskBitmap!!.recycle()
            maskBitmap = null
        }
    }

    fun recyclePhoto() {
        if (photoBitmap != null) {
            photoBitmap!!.recycle()
            photoBitmap = null
        }
    }

    /**
     * True when each bitmap is either absent or recycled, so an instance that never had bitmaps
     * reports true.
     */
    val isRecycled: Boolean
        get() = (maskBitmap?.isRecycled ?: true) && (photoBitmap?.isRecycled ?: true)

    fun hasSource(): Boolean {
        return sourceUri != null || sourcePhoto != null
    }

    override fun toString(): String {
        // The sealed manifest, not the info's views (bound to its thread): this is logged off it.
        val wantSky = landscapeInfo?.takeIf { it.hasManifest }?.manifest?.defaultView?.wantSky ?: false
        return String.format(Locale.US, "%s: [sourcePhotoUri=%s, orientation=%d, landscapeInfo=%s, sampleSize=%d, isNew=%b, wantSky=%b, photo=%b, mask=%s]", super.toString(), sourceUri, 0, landscapeInfo != null, sampleSize, hasSource(), wantSky, photoBitmap, maskBitmap)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (isDisabled) 1 else 0)
        dest.writeInt(if (keepCrop) 1 else 0)
        dest.writeInt(if (isNew) 1 else 0)
        dest.writeInt(if (keepAspect) 1 else 0)
        dest.writeInt(sampleSize)
        dest.writeInt(rotation)
        dest.writeInt(cropMode)
        dest.writeInt(if (isFavorite) 1 else 0)
        dest.writeString(documentUriString)
        dest.writeString(landscapeInfo?.localPath)
        // The manifest goes as its serialized string, and the Parcel constructor deserializes it
        // into a fresh LandscapeManifest.
        dest.writeString(landscapeInfo?.manifest?.serializeToString())
        dest.writeParcelable(sourceUri, 0)
        dest.writeInt(if (isSaved) 1 else 0)
        dest.writeInt(if (isPreviewed) 1 else 0)
        val bundle = Bundle()
        if (sourcePhoto != null) {
            bundle.putParcelable("sourceLandscape", sourcePhoto)
        }
        dest.writeBundle(bundle)
    }

    companion object CREATOR : Parcelable.Creator<PhotoData> {
        @JvmStatic
        fun create(landscapeInfo: LandscapeInfo): PhotoData {
            val result = PhotoData()
            result.landscapeInfo = landscapeInfo
            result.isFavorite = true
            val uri = Uri.parse(
                landscapeInfo.id
            )
            result.setDocumentUri(uri)
            return result
        }

        override fun createFromParcel(parcel: Parcel): PhotoData {
            return PhotoData(parcel)
        }

        override fun newArray(size: Int): Array<PhotoData?> {
            return arrayOfNulls(size)
        }
    }
}
