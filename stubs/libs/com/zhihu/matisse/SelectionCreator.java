// Stand-in for Matisse (com.zhihu.android:matisse, not served here): the settings of one opening of the picker.
package com.zhihu.matisse;

import android.content.Intent;

import com.zhihu.matisse.engine.impl.GlideEngine;

import java.util.ArrayList;
import java.util.Set;

public class SelectionCreator {
    private final Matisse matisse;
    private final Intent intent;

    SelectionCreator(Matisse matisse, Set<MimeType> mimeTypes) {
        this.matisse = matisse;
        ArrayList<String> types = new ArrayList<>();
        for (MimeType type : mimeTypes) {
            types.add(type.mimeType);
        }
        intent = new Intent(matisse.activity, PickerActivity.class).putStringArrayListExtra(PickerActivity.EXTRA_MIME_TYPES, types);
    }

    /** Whether picked items show their order number rather than a tick. */
    public SelectionCreator countable(boolean countable) {
        intent.putExtra(PickerActivity.EXTRA_COUNTABLE, countable);
        return this;
    }

    /** The picker only ever lists the chosen kinds of media, so this changes nothing. */
    public SelectionCreator showSingleMediaType(boolean showSingleMediaType) {
        return this;
    }

    public SelectionCreator restrictOrientation(int orientation) {
        intent.putExtra(PickerActivity.EXTRA_ORIENTATION, orientation);
        return this;
    }

    /** The thumbnails' size, as a part of a grid cell. */
    public SelectionCreator thumbnailScale(float scale) {
        intent.putExtra(PickerActivity.EXTRA_THUMBNAIL_SCALE, scale);
        return this;
    }

    /** The picker loads its thumbnails with Glide, the one engine there is. */
    public SelectionCreator imageEngine(GlideEngine engine) {
        return this;
    }

    /** The picker offers no full-size preview. */
    public SelectionCreator showPreview(boolean showPreview) {
        return this;
    }

    public SelectionCreator maxSelectable(int maxSelectable) {
        intent.putExtra(PickerActivity.EXTRA_MAX, maxSelectable);
        return this;
    }

    public void forResult(int requestCode) {
        if (matisse.fragment != null) {
            matisse.fragment.startActivityForResult(intent, requestCode);
        } else {
            matisse.activity.startActivityForResult(intent, requestCode);
        }
    }
}
