// Stand-in for Matisse (com.zhihu.android:matisse, not served here): loads the picker's thumbnails with Glide.
package com.zhihu.matisse.engine.impl;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class GlideEngine {
    public void loadThumbnail(Context context, int size, ImageView imageView, Uri uri) {
        Glide.with(context).load(uri).override(size, size).centerCrop().into(imageView);
    }
}
