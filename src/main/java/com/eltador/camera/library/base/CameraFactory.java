package com.eltador.camera.library.base;

import android.content.Context;

/**
 * Use this to extend more opened camera API services.
 */
public interface CameraFactory {
    /**
     * Builds the camera for the given id. How type is interpreted is up to the implementation.
     */
    ICameraAPI createCamera(Context context, int cameraId, int type);
}
