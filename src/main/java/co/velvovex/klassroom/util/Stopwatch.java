package co.velvovex.klassroom.util;

import android.os.SystemClock;

/**
 * Measures one span of time in milliseconds. While running, getElapsedTime counts up to now;
 * after stop it stays at the stopped value until the next start.
 */
public class Stopwatch {

    private long startTime = 0;
    private long stopTime = 0;
    private boolean running = false;

    public void start() {
        startTime = SystemClock.elapsedRealtime();
        running = true;
    }

    public void stop() {
        stopTime = SystemClock.elapsedRealtime();
        running = false;
    }

    public long getElapsedTime() {
        return (running ? SystemClock.elapsedRealtime() : stopTime) - startTime;
    }
}
