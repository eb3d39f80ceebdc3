package data;

import photo.PhotoData;

/**
 * Implemented by the activity that hosts the sky eraser fragments: it holds the photo being edited
 * and loads it for them.
 */
public interface SkyEraserDataHolder {
    PhotoData getPhotoData();

    /** Loads the photo (and its mask) and hands it to the callback. */
    void requestPhotoData(int requestCode, boolean isNewLandscape, Callback callback);

    interface Callback {
        void onPhotoData(PhotoData photoData);
    }
}
