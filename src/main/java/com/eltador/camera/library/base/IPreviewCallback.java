package com.eltador.camera.library.base;

/**
 * This is the preview call back for Camera.
 */
public interface IPreviewCallback {
    /**
     * Called for every delivered frame. Through BaseCameraAPI's observable it runs while the
     * observer list is locked.
     */
    void onFrame(int cameraId, byte[] data, long timestamp, Option option);
}
