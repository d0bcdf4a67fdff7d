// Stand-in for the Slidr library (com.r0adkll:slidr, not served here): told about a slide of the screen.
package com.r0adkll.slidr.model;

public interface SlidrListener {
    /** A ViewDragHelper state: idle, dragging or settling. */
    void onSlideStateChanged(int state);

    /** How much of the screen is still shown, from 1 (in place) to 0 (slid away). */
    void onSlideChange(float percent);

    void onSlideOpened();

    /** The screen was slid away. Returning false lets Slidr finish the activity. */
    boolean onSlideClosed();
}
