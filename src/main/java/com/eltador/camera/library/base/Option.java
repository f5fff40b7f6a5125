/*
 * Holds one set of preview settings, which only the nested Builder can create. Each builder field
 * starts at a DEFAULT_ constant, so fields that are never set keep 1280 by 720, YV12 and 15 fps.
 */
package com.eltador.camera.library.base;

/**
 * These are plain, mutable preview settings shared with callbacks. A fake frame is delivered with
 * its own Option.
 */
public class Option {
    public static final int FORMAT_YV12 = 0;
    public static final int FORMAT_NV21 = 1;

    public static final int DEFAULT_WIDTH = 1280;
    public static final int DEFAULT_HEIGHT = 720;
    public static final int DEFAULT_FORMAT = FORMAT_YV12;
    public static final int DEFAULT_FPS = 15;

    public int previewWidth;
    public int previewHeight;
    public int format;
    public int fps;

    /**
     * Copies each builder value once, so later builder calls do not affect an Option already
     * built.
     */
    private Option(Builder builder) {
        this.previewHeight = builder.previewHeight;
        this.previewWidth = builder.previewWidth;
        this.format = builder.format;
        this.fps = builder.fps;
    }

    /**
     * For example, new Builder().fps(30).build() yields 1280x720, FORMAT_YV12 at 30 fps; the
     * setters store any int as given.
     */
    public static class Builder {
        private int previewWidth = DEFAULT_WIDTH;
        private int previewHeight = DEFAULT_HEIGHT;
        private int format = DEFAULT_FORMAT;
        private int fps = DEFAULT_FPS;

        public Builder previewWidth(int previewWidth) {
            this.previewWidth = previewWidth;
            return this;
        }

        public Builder previewHeight(int previewHeight) {
            this.previewHeight = previewHeight;
            return this;
        }

        public Builder format(int format) {
            this.format = format;
            return this;
        }

        public Builder fps(int fps) {
            this.fps = fps;
            return this;
        }

        public Option build() {
            return new Option(this);
        }
    }
}
