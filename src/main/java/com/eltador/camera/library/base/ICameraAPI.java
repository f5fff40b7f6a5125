/*
 * Defines the camera contract: configuration calls return the camera itself, so they can be
 * chained before startPreview, and frames reach the listeners registered through it.
 */
package com.eltador.camera.library.base;

import android.graphics.SurfaceTexture;
import android.support.annotation.VisibleForTesting;
import android.view.SurfaceView;

/**
 * The interface of camera.
 */
public interface ICameraAPI {
    ICameraAPI target(SurfaceView surfaceView);

    ICameraAPI target(SurfaceTexture surfaceTexture);

    @Deprecated
    ICameraAPI setPreviewCallback(IPreviewCallback previewCallback);

    ICameraAPI registerPreviewCallback(IPreviewCallback previewCallback);

    ICameraAPI unregisterPreviewCallback(IPreviewCallback previewCallback);

    ICameraAPI clearPreviewCallback();

    ICameraAPI options(Option option);

    boolean startPreview();

    boolean stopPreview();

    int getCameraId();

    boolean isPreviewed();

    String getCameraName();

    float getFps();

    long getOutputFrameCount();

    /**
     * Test hooks; in BaseCameraAPI, fakeFrame delivers only after setFakeEnable(true), which also
     * blocks real frames.
     */
    @VisibleForTesting
    void fakeFrame(byte[] data, long timestamp, int width, int height, int format);

    @VisibleForTesting
    void setFakeEnable(boolean enable);
}
