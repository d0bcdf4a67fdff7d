package co.velvovex.klassroom.util;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Reports how the device is held, from the orientation sensor, each time it changes between the
 * four screen orientations. It works while enabled.
 */
public class OrientationManager extends OrientationEventListener {

    public enum ScreenOrientation {
        REVERSED_LANDSCAPE, LANDSCAPE, PORTRAIT, REVERSED_PORTRAIT
    }

    public interface OrientationListener {
        void onOrientationChange(ScreenOrientation screenOrientation);
    }

    private ScreenOrientation screenOrientation;
    private OrientationListener listener;

    public OrientationManager(Context context, int rate, OrientationListener listener) {
        super(context, rate);
        this.listener = listener;
    }

    public void setListener(OrientationListener listener) {
        this.listener = listener;
    }

    /**
     * orientation is the clockwise turn of the device in degrees, or ORIENTATION_UNKNOWN when it
     * lies flat. Turned about 90 degrees (top to the right) is reversed landscape, about 270 is
     * landscape.
     */
    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }
        ScreenOrientation newOrientation;
        if (orientation >= 45 && orientation < 135) {
            newOrientation = ScreenOrientation.REVERSED_LANDSCAPE;
        } else if (orientation >= 135 && orientation < 225) {
            newOrientation = ScreenOrientation.REVERSED_PORTRAIT;
        } else if (orientation >= 225 && orientation < 315) {
            newOrientation = ScreenOrientation.LANDSCAPE;
        } else {
            newOrientation = ScreenOrientation.PORTRAIT;
        }
        if (newOrientation != screenOrientation) {
            screenOrientation = newOrientation;
            if (listener != null) {
                listener.onOrientationChange(screenOrientation);
            }
        }
    }
}
