package data;

import photo.PhotoData;

/**
 * Implemented by the activity that hosts the sky eraser fragments: it holds the photo being edited.
 */
public interface SkyEraserDataHolder {
    PhotoData getPhotoData();
}
