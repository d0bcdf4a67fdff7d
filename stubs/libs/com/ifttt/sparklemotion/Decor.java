// Stand-in for the SparkleMotion library (com.ifttt:sparklemotion, not served here): a view laid over the view
// pager of a SparkleViewPagerLayout, shown while the pager is on its Page.
package com.ifttt.sparklemotion;

import android.view.View;

public class Decor {
    final View contentView;
    final Page page;

    private Decor(View contentView, Page page) {
        this.contentView = contentView;
        this.page = page;
    }

    public static class Builder {
        private final View contentView;
        private Page page = Page.allPages();

        public Builder(View contentView) {
            this.contentView = contentView;
        }

        public Builder setPage(Page page) {
            this.page = page;
            return this;
        }

        /** Draws the view through a hardware layer, which keeps alpha and movement cheap. */
        public Builder withLayer() {
            contentView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            return this;
        }

        public Decor build() {
            return new Decor(contentView, page);
        }
    }
}
