// Stand-in for Matisse (com.zhihu.android:matisse, not served here): has the media scanner add one file to the
// media store, then tells the listener.
package com.zhihu.matisse.internal.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

public class SingleMediaScanner {
    public interface ScanListener {
        void onScanFinish();
    }

    public SingleMediaScanner(Context context, String path, final ScanListener listener) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, (scannedPath, uri) -> {
            if (listener != null) {
                listener.onScanFinish();
            }
        });
    }
}
