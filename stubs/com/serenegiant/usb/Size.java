/*
 * Stand-in for the UVC library's preview size (com.serenegiant.usb), written from USBCameraAPI's
 * calls: the library's own builds are Android AARs around a native libuvc.
 */
package com.serenegiant.usb;

public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
