/*
 * Image-load callbacks: a Picasso request hook, plus finish and integer progress notifications.
 */
package app.image;

import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

public interface ImageLoadListener {
    void load(RequestCreator rm, Callback callback);

    void onFinish();

    void onProgress(int i);
}
