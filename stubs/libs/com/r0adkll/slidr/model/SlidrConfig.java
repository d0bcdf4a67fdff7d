// Stand-in for the Slidr library (com.r0adkll:slidr, not served here): how a screen slides away.
package com.r0adkll.slidr.model;

public class SlidrConfig {
    public SlidrPosition position = SlidrPosition.LEFT;
    public float sensitivity = 1f;
    public int scrimColor = 0xFF000000;
    public float scrimStartAlpha = 0.8f;
    public float scrimEndAlpha = 0f;
    public float velocityThreshold = 5f;
    /** When set, only a drag from the edge slides the screen. */
    public boolean edge;
    public SlidrListener listener;

    public static class Builder {
        private final SlidrConfig config = new SlidrConfig();

        public Builder position(SlidrPosition position) {
            config.position = position;
            return this;
        }

        public Builder sensitivity(float sensitivity) {
            config.sensitivity = sensitivity;
            return this;
        }

        public Builder scrimColor(int color) {
            config.scrimColor = color;
            return this;
        }

        public Builder scrimStartAlpha(float alpha) {
            config.scrimStartAlpha = alpha;
            return this;
        }

        public Builder scrimEndAlpha(float alpha) {
            config.scrimEndAlpha = alpha;
            return this;
        }

        public Builder velocityThreshold(float threshold) {
            config.velocityThreshold = threshold;
            return this;
        }

        public Builder edge(boolean edge) {
            config.edge = edge;
            return this;
        }

        public Builder listener(SlidrListener listener) {
            config.listener = listener;
            return this;
        }

        public SlidrConfig build() {
            return config;
        }
    }
}
