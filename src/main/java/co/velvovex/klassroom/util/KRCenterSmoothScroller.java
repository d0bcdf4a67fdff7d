/*
 * Scrolls so the target view's center meets the parent's center, ignoring snapPreference: a box
 * from 0 to 1000 and a view from 800 to 1000 give 500 - 900 = -400.
 */
package co.velvovex.klassroom.util;

import android.content.Context;

import androidx.recyclerview.widget.LinearSmoothScroller;

public class KRCenterSmoothScroller extends LinearSmoothScroller {

    public KRCenterSmoothScroller(Context context) {
        super(context);
    }

    @Override
    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
        return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
    }
}
