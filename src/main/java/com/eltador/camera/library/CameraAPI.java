/*
 * Drives a built-in camera through the android.hardware.Camera API and sends its preview frames to
 * the inherited onFrame sink. startPreview checks the id, opens the camera, checks format and size
 * against the device lists, applies the parameters, binds a preview target, queues one callback
 * buffer and starts the preview. onPreviewFrame then passes each frame on and re-queues the same
 * buffer, and stopPreview detaches the callback and releases the camera. Both lifecycle methods
 * read and write the camera field and the inherited isPreviewed flag.
 */
package com.eltador.camera.library;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.eltador.camera.library.base.BaseCameraAPI;
import com.eltador.camera.library.base.Option;
import com.eltador.sdk.library.modules.log.EltadorLog;

import java.io.IOException;
import java.util.List;

public class CameraAPI extends BaseCameraAPI implements Camera.PreviewCallback {
  private static final String TAG = "Camera2Manager-Camera";
  /**
   * Used when no option was set before startPreview; it asks for YV12 with the Option defaults for
   * size and frame rate.
   */
  private static final Option DEFAULT_OPTION = new Option.Builder()
      .previewHeight(Option.DEFAULT_HEIGHT)
      .previewWidth(Option.DEFAULT_WIDTH)
      .format(ImageFormat.YV12)
      .fps(Option.DEFAULT_FPS)
      .build();
  /**
   * Non-null from Camera.open until stopPreview; this field, not isPreviewed, decides whether
   * stopPreview has anything to release.
   */
  private Camera camera;

  public CameraAPI(int cameraId) {
    this.cameraId = cameraId;
  }

  @Override
  public boolean startPreview() {
    EltadorLog.d(TAG, "startPreview camera = " + cameraId);
    if (!checkHasCamera(cameraId)) {
      EltadorLog.d(TAG, "startPreview fail, no camera = " + cameraId);
      return false;
    }
    // A running preview is left untouched and reported as a failure rather than restarted.
    if (isPreviewed && camera != null) {
      EltadorLog.w(TAG, "startPreview: camera is start at [" + camera + "]");
      return false;
    }

    // A camera that is open but idle, such as one left by a start that failed after opening, is
    // released first, because Camera.open on an id already in use throws.
    if (camera != null) {
      stopPreview();
    }

    camera = Camera.open(cameraId);

    // The option is filled in here so that the checks below and onPreviewFrame see a non-null
    // option.
    if (option == null) {
      option = DEFAULT_OPTION;
    }

    if (!checkSupportFormat(camera, option.format)) {
      EltadorLog.e(TAG, "startPreview: not support the format");
      return false;
    }
    if (!checkSupportSize(camera, option.previewWidth, option.previewHeight)) {
      EltadorLog.e(TAG, "startPreview: not support the size: width: " + option.previewWidth + "height: " + option.previewHeight);
      return false;
    }

    Camera.Parameters parameters = camera.getParameters();
    parameters.setPreviewSize(option.previewWidth, option.previewHeight);
    parameters.setPreviewFrameRate(option.fps);
    // The supported rates are only logged; the requested fps is applied whether or not it appears
    // in this list.
    List<Integer> supportFps = parameters.getSupportedPreviewFrameRates();
    for (int fps: supportFps) {
      EltadorLog.d(TAG, "startPreview: getSupportedPreviewFrameRates cameraId = " + cameraId + ", fps = " + fps);
    }
    EltadorLog.d(TAG, "startPreview: setPreviewFrameRate = " + option.fps);
    parameters.setPreviewFormat(option.format);
    camera.setParameters(parameters);
    try {
      // A SurfaceView takes priority over a SurfaceTexture; with neither set, the preview texture
      // is set to null.
      if (surfaceView != null) {
        camera.setPreviewDisplay(surfaceView.getHolder());
        EltadorLog.d(TAG, "startPreview: setPreviewDisplay [" + surfaceView + "]");
      } else if (surfaceTexture != null) {
        camera.setPreviewTexture(surfaceTexture);
        EltadorLog.d(TAG, "startPreview: setPreviewTexture [" + surfaceTexture + "]");
      } else {
        camera.setPreviewTexture(null);
        EltadorLog.d(TAG, "startPreview: setPreviewTexture [null]");
      }
    } catch (IOException e) {
      EltadorLog.e(TAG, "startPreview: setPreview error.", e);
      return false;
    }


    // YV12 uses 12 bits per pixel, so one frame needs width*height*1.5 bytes; for example, 640x480
    // gives 460800. Only this one buffer is queued, and onPreviewFrame has to hand it back after
    // each frame or delivery stops.
    byte[] previewData = new byte[(int) (option.previewHeight * option.previewWidth * 1.5)];
    camera.addCallbackBuffer(previewData);
    camera.setPreviewCallbackWithBuffer(this);

    try {
      camera.startPreview();
    } catch (Exception e) {
      EltadorLog.e(TAG, "startPreview: startPreview error.", e);
      return false;
    }
    EltadorLog.d(TAG, "startPreview success, camera = " + cameraId);
    // Set only after the camera's startPreview succeeds, so every earlier return leaves
    // isPreviewed false.
    isPreviewed = true;
    return true;
  }

  @Override
  public boolean stopPreview() {
    EltadorLog.d(TAG, "stopPreview camera = " + cameraId);

    if (camera == null) {
      EltadorLog.e(TAG, "stopPreview: camera :" + cameraId + ", is not open");
      return false;
    }

    // Each teardown step has its own try, so a failure in one still lets the later steps and the
    // field reset below run.
    try {
      camera.setPreviewCallback(null);
    } catch (Exception e) {
      EltadorLog.e(TAG, "stopPreview: callback error.", e);
    }

    try {
      camera.stopPreview();
    } catch (Exception e) {
      EltadorLog.e(TAG, "stopPreview: stop preview error.", e);
    }

    try {
      camera.release();
    } catch (Exception e) {
      EltadorLog.e(TAG, "stopPreview: release error.", e);
    }

    EltadorLog.d(TAG, "stopPreview success. camera = " + cameraId);
    camera = null;
    isPreviewed = false;
    return true;
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    if (fps != null) {
      float fpsValue = fps.touchFrame();
      if (fpsValue > 0) {
        EltadorLog.d(TAG, "onPreviewFrame cameraId = " + cameraId + ", fps = " +
            String.format("%.1f", fpsValue));
      }
    }
    onFrame(cameraId, data, System.currentTimeMillis(), option);
    // Re-queuing the same array lets the camera fill it with the next frame, so onFrame consumers
    // must not keep the array after this call returns.
    camera.addCallbackBuffer(data);
  }

  private boolean checkHasCamera(int cameraId) {
    int cameraCount = Camera.getNumberOfCameras();
    EltadorLog.d(TAG, "checkHasCamera -- cameraCount = " + cameraCount + ", cameraId = " + cameraId);
    // Camera ids run from 0 to count-1; with 2 cameras, id 1 passes and id 2 fails.
    if (cameraCount > cameraId) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Needs an exact match in the device's preview size list; for example, 1280x720 passes only if
   * that exact pair is listed, and no nearest size is chosen.
   */
  private boolean checkSupportSize(Camera camera, int width, int height) {
    EltadorLog.d(TAG, "checkSupportSize -- width = " + width + ", height = " + height);
    boolean support = false;
    List<Camera.Size> supportedSize = camera.getParameters().getSupportedPreviewSizes();
    for (Camera.Size size : supportedSize) {
      EltadorLog.d(TAG, "checkSupportSize -- size.width = " + size.width + ", size.height = " + size.height);
      if (size.width == width && size.height == height) {
        support = true;
      }
    }
    return support;
  }


  private boolean checkSupportFormat(Camera camera, int format) {
    EltadorLog.d(TAG, "checkSupportFormat -- format = 0x" + Integer.toHexString(format));
    boolean support = false;
    List<Integer> formats = camera.getParameters().getSupportedPreviewFormats();
    for (int supportFormat : formats) {
      EltadorLog.d(TAG, "checkSupportFormat -- supportFormat = 0x" + Integer.toHexString(supportFormat));
      if (format == supportFormat) {
        support = true;
        break;
      }
    }
    return support;
  }
}
