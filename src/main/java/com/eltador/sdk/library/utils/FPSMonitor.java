/*
 * Every touchFrame call raises the total count. Once at least 1000 ms of elapsed realtime has
 * passed since the interval began, the frames counted in it are divided by its length. getFps
 * repeats the last figure until the next interval closes, and all methods lock this instance.
 */
package com.eltador.sdk.library.utils;

import android.os.SystemClock;

/**
 * Counts the frames it is touched with and measures their rate over intervals of at least a
 * second.
 */
public class FPSMonitor {
    private long outputFrameCount;
    /**
     * -1 means no frame yet, so the very first touch only starts the clock and adds nothing to
     * intervalFrames.
     */
    private long intervalStart = -1;
    private long intervalFrames;
    private float fps;

    /**
     * Returns the rate in frames per second once a full second has passed since the last figure,
     * and 0 in between.
     */
    public synchronized float touchFrame() {
        long now = SystemClock.elapsedRealtime();
        outputFrameCount++;
        if (intervalStart < 0) {
            intervalStart = now;
            return 0;
        }
        intervalFrames++;
        long elapsed = now - intervalStart;
        if (elapsed < 1000) {
            return 0;
        }
        // With touches at 0, 500 and 1000 ms, the second gives intervalFrames 1 and elapsed 500,
        // so it returns 0. The third gives 2 * 1000 / 1000 = 2 fps, the figure CameraAPITest
        // expects.
        fps = intervalFrames * 1000f / elapsed;
        intervalStart = now;
        intervalFrames = 0;
        return fps;
    }

    public synchronized float getFps() {
        return fps;
    }

    public synchronized long getOutputFrameCount() {
        return outputFrameCount;
    }
}
