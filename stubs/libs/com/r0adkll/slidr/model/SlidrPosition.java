// Stand-in for the Slidr library (com.r0adkll:slidr, not served here): the edge the screen is slid away from.
package com.r0adkll.slidr.model;

public enum SlidrPosition {
    /** Slid from the left edge to the right. */
    LEFT
}
