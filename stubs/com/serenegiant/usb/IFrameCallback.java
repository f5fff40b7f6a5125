/*
 * Stand-in for the UVC library's frame callback (com.serenegiant.usb), written from
 * USBCameraAPI's calls: the library's own builds are Android AARs around a native libuvc.
 */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    /**
     * One preview frame; its bytes are those remaining in the buffer.
     */
    void onFrame(ByteBuffer frame);
}
