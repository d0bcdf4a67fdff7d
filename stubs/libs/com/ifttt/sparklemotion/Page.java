// Stand-in for the SparkleMotion library (com.ifttt:sparklemotion, not served here): the view pager pages a
// Decor is shown on, or an Animation runs over: from page start up to, not including, page end.
package com.ifttt.sparklemotion;

public final class Page {
    final int start;
    final int end;

    private Page(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /** The scroll from page to the next one. */
    public static Page singlePage(int page) {
        return new Page(page, page + 1);
    }

    public static Page pageRange(int start, int end) {
        return new Page(start, end);
    }

    public static Page allPages() {
        return new Page(0, Integer.MAX_VALUE);
    }

    boolean contains(int position) {
        return position >= start && position < end;
    }

    /** How far, from 0 to 1, the scroll at position + offset has gone through these pages. */
    float fraction(int position, float offset) {
        float fraction = (position + offset - start) / (float) (end - start);
        return Math.max(0, Math.min(1, fraction));
    }
}
