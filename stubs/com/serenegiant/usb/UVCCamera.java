/*
 * Plain stand-in for a UVC camera device (com.serenegiant.usb), written from USBCameraAPI's
 * calls: not a driver. It lists the sizes a common UVC camera offers and, once started, hands its
 * frame callback blank YUV 4:2:0 frames from its own thread until stopped.
 */
package com.serenegiant.usb;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class UVCCamera {
    private static final long FRAME_INTERVAL_MS = 1000 / 30;

    private USBMonitor.UsbControlBlock block;
    private Object previewTarget;
    private int width = 640;
    private int height = 480;
    private IFrameCallback frameCallback;
    private Thread previewThread;

    public synchronized void open(USBMonitor.UsbControlBlock block) {
        this.block = block;
    }

    /**
     * Returns the same two sizes whatever camera is open, whereas the library reads the supported
     * sizes from the camera's own descriptors.
     */
    public List<Size> getSupportedSizeList() {
        return Arrays.asList(new Size(640, 480), new Size(1280, 720));
    }

    public synchronized void setPreviewDisplay(SurfaceHolder holder) {
        previewTarget = holder;
    }

    public synchronized void setPreviewTexture(SurfaceTexture texture) {
        previewTarget = texture;
    }

    public synchronized void setPreviewSize(int width, int height, int mode) {
        this.width = width;
        this.height = height;
    }

    /**
     * The pixel format is ignored and frames stay YUV 4:2:0, whereas the library converts each
     * frame to the requested format before calling back.
     */
    public synchronized void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        this.frameCallback = callback;
    }

    public synchronized void startPreview() {
        if (block == null || previewThread != null) {
            return;
        }
        final IFrameCallback callback = frameCallback;
        final int frameSize = width * height * 3 / 2;
        previewThread = new Thread("UVCCamera") {
            @Override
            public void run() {
                ByteBuffer frame = ByteBuffer.allocateDirect(frameSize);
                while (!isInterrupted()) {
                    if (callback != null) {
                        frame.clear();
                        callback.onFrame(frame);
                    }
                    try {
                        Thread.sleep(FRAME_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        previewThread.start();
    }

    public void stopPreview() {
        Thread thread;
        synchronized (this) {
            thread = previewThread;
            previewThread = null;
        }
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public synchronized void close() {
        stopPreview();
        block = null;
    }

    public void destroy() {
        close();
        frameCallback = null;
        previewTarget = null;
    }
}
