// Stand-in for Matisse (com.zhihu.android:matisse, not served here): starts the media picker (PickerActivity) for
// an activity or a fragment, and reads the picked media from its result.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Matisse {
    final Activity activity;
    final Fragment fragment;

    private Matisse(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity, null);
    }

    public static Matisse from(Fragment fragment) {
        return new Matisse(fragment.requireActivity(), fragment);
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return new SelectionCreator(this, mimeTypes);
    }

    public static List<Uri> obtainResult(Intent data) {
        List<Uri> uris = data.getParcelableArrayListExtra(PickerActivity.EXTRA_RESULT_URIS);
        return uris != null ? uris : new ArrayList<>();
    }

    public static List<String> obtainPathResult(Intent data) {
        List<String> paths = data.getStringArrayListExtra(PickerActivity.EXTRA_RESULT_PATHS);
        return paths != null ? paths : new ArrayList<>();
    }
}
