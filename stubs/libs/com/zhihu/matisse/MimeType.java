// Stand-in for Matisse (com.zhihu.android:matisse, not served here): the kinds of media the picker offers.
package com.zhihu.matisse;

import java.util.EnumSet;
import java.util.Set;

public enum MimeType {
    JPEG("image/jpeg"),
    PNG("image/png"),
    GIF("image/gif"),
    WEBP("image/webp"),
    MP4("video/mp4"),
    MPEG("video/mpeg"),
    THREEGPP("video/3gpp"),
    WEBM("video/webm");

    final String mimeType;

    MimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public static Set<MimeType> ofImage() {
        return EnumSet.of(JPEG, PNG, GIF, WEBP);
    }

    public static Set<MimeType> ofVideo() {
        return EnumSet.of(MP4, MPEG, THREEGPP, WEBM);
    }
}
