/*
 * MediaPlayer subclass that carries a Handler given at construction and exposes it through
 * getHandler().
 */
package co.velvovex.klassroom.model;

import android.media.MediaPlayer;
import android.os.Handler;

public class KRMediaPlayer extends MediaPlayer {
    Handler handler;

    public Handler getHandler() {
        return handler;
    }

    public KRMediaPlayer(Handler handler) {
        this.handler = handler;
    }

}
