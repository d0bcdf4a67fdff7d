// Stand-in for K4LVideoTrimmer (life.knowledge4:k4lvideotrimmer, not served here): told when the video to trim
// is ready to play.
package life.knowledge4.videotrimmer.interfaces;

public interface OnK4LVideoListener {
    void onVideoPrepared();
}
