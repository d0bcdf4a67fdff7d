// Stand-in for ScrollGalleryView (com.veinhorn.scrollgalleryview, not served here): loads one gallery item's
// picture and thumbnail into the views the gallery gives.
package com.veinhorn.scrollgalleryview.loader;

import android.content.Context;
import android.widget.ImageView;

public interface MediaLoader {
    interface SuccessCallback {
        void onSuccess();
    }

    boolean isImage();

    void loadMedia(Context context, ImageView imageView, SuccessCallback callback);

    void loadThumbnail(Context context, ImageView thumbnailView, SuccessCallback callback);
}
