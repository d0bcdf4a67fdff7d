// Stand-in for K4LVideoTrimmer (life.knowledge4:k4lvideotrimmer, not served here): told how a trim goes.
package life.knowledge4.videotrimmer.interfaces;

import android.net.Uri;

public interface OnTrimVideoListener {
    void onTrimStarted();

    /** The trimmed video. */
    void getResult(Uri uri);

    void cancelAction();

    void onError(String message);
}
