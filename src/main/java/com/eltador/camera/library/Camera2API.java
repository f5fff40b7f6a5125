/*
 * Drives one camera through the Camera2 API and turns each frame into a packed YUV byte array
 * handed to onFrame. startPreview checks the camera id and preview size, starts a private handler
 * thread and asks the system to open the device. The rest happens in callbacks on that thread:
 * onOpened builds an ImageReader and a capture session, onConfigured starts a repeating preview
 * request, and onImageAvailable repacks each image's planes into an NV21 or planar Y-V-U layout.
 * stopPreview tears these down in reverse and is also called from the failure callbacks. The
 * option, the handler, and the device, session and reader fields are shared across all these
 * steps.
 */
package com.eltador.camera.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.eltador.camera.library.base.BaseCameraAPI;
import com.eltador.camera.library.base.Option;
import com.eltador.sdk.library.modules.log.EltadorLog;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Camera2API extends BaseCameraAPI implements ImageReader.OnImageAvailableListener {

    private static final String TAG = "Camera2Manager-Camera2";

    /**
     * Used when no option was set. Size and fps come from Option's defaults; format only selects
     * the byte layout built in onImageAvailable, and a value matching neither NV21 case gives the
     * planar layout.
     */
    private static final Option DEFAULT_OPTION = new Option.Builder()
            .previewHeight(Option.DEFAULT_HEIGHT)
            .previewWidth(Option.DEFAULT_WIDTH)
            .format(ImageFormat.YUV_420_888)
            .fps(Option.DEFAULT_FPS)
            .build();

    private final CameraManager cameraManager;

    private ImageReader mImageReader;
    /**
     * Handler on a thread created in startPreview. Device, session and image callbacks are all
     * delivered on it, and stopPreview is the only place it is cleared.
     */
    private Handler mHandler;
    private CaptureRequest.Builder mCaptureRequestBuilder;
    private CameraCaptureSession mCaptureSession;
    private CameraDevice mCameraDevice;

    public Camera2API(Context context, int cameraId) {
        this.cameraId = cameraId;
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean startPreview() {
        EltadorLog.d(TAG, "startPreview");
        try {
            // Ids are compared as decimal strings against getCameraIdList, so id 0 must appear
            // there as "0".
            if (!checkHasCamera(cameraId)) {
                EltadorLog.e(TAG, "startPreview: not support this camera: " + cameraId);
                return false;
            }
            // The default is kept in the field because onOpened, onConfigured and onImageAvailable
            // all read it later.
            if (option == null) {
                option = DEFAULT_OPTION;
            }
            // YUV_420_888 is always checked because the ImageReader is always built with it. The
            // size must be listed exactly: 1280x720 fails if only 1280x960 and 1920x1080 are
            // offered.
            if (!checkSupport(cameraId, option.previewWidth, option.previewHeight, ImageFormat.YUV_420_888)) {
                EltadorLog.e(TAG, "startPreview: not support this camera: " + cameraId);
                return false;
            }
            // A handler left from an earlier startPreview without stopPreview is reused instead of
            // starting a second thread.
            if (mHandler == null) {
                HandlerThread thread = new HandlerThread(TAG);
                thread.start();
                mHandler = new Handler(thread.getLooper());
            }
            // openCamera returns at once and the outcome arrives on mCameraDeviceCallback. So the
            // true result and isPreviewed below only mean the open was requested.
            cameraManager.openCamera(String.valueOf(cameraId), mCameraDeviceCallback, mHandler);
        } catch (CameraAccessException e) {
            EltadorLog.e(TAG, "startPreview failed.", e);
            return false;
        }
        EltadorLog.d(TAG, "startPreview success.");
        isPreviewed = true;
        return true;
    }

    @Override
    public boolean stopPreview() {
        EltadorLog.d(TAG, "stopPreview");
        // The reader is detached first so no further frames reach onImageAvailable while the
        // session and device are shut.
        if (mImageReader != null) {
            mImageReader.setOnImageAvailableListener(null, null);
            mImageReader.close();
            mImageReader = null;
        }
        if (mCaptureSession != null) {
            try {
                // Repeating is stopped before close. If stopRepeating throws, close is skipped and
                // the field keeps the session.
                mCaptureSession.stopRepeating();
                mCaptureSession.close();
                mCaptureSession = null;
            } catch (CameraAccessException e) {
                EltadorLog.d(TAG, "not need stop");
            }
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            // quitSafely lets messages already due finish, then ends the thread. When stopPreview
            // runs from a callback on this thread, that callback completes first.
            mHandler.getLooper().quitSafely();
            mHandler = null;
        }
        isPreviewed = false;
        return true;
    }

    private boolean checkHasCamera(int cameraId) throws CameraAccessException {
        List<String> cameraIds = Arrays.asList(cameraManager.getCameraIdList());
        EltadorLog.d(TAG, "checkHasCamera -- cameraId = " + cameraId + ", cameraIds = " + Arrays.toString(cameraIds.toArray()));
        return cameraIds.contains(String.valueOf(cameraId));
    }

    /**
     * Returns true only when the format is among the output formats and an output size for it
     * matches width and height exactly. A missing configuration map or a CameraAccessException
     * gives false.
     */
    private boolean checkSupport(int cameraId, int width, int height, int format) {
        EltadorLog.d(TAG, "checkSupport -- cameraId = " + cameraId + ", width = " + width + ", height = " + height
                + ", format = 0x" + Integer.toHexString(format));
        boolean support = false;
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(String.valueOf(cameraId));
            StreamConfigurationMap scmap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (scmap != null) {
                int[] formats = scmap.getOutputFormats();
                for (int supportFormat : formats) {
                    EltadorLog.d(TAG, "checkSupport -- cameraId = " + cameraId + ", supportFormat = 0x" + Integer.toHexString(supportFormat));
                    if (supportFormat == format) {
                        support = true;
                    }
                }
                if (support) {
                    // Reset so that the size loop alone decides the result once the format has
                    // matched.
                    support = false;
                    Size[] previewSizes = scmap.getOutputSizes(format);
                    for (Size supportSize : previewSizes) {
                        int supportWidth = supportSize.getWidth();
                        int supportHeight = supportSize.getHeight();
                        EltadorLog.d(TAG, "checkSupport -- cameraId = " + cameraId + ", supportSize = " + supportWidth + "x" + supportHeight);
                        if (supportWidth == width && supportHeight == height) {
                            support = true;
                        }
                    }
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return support;
    }


    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {

    };

    private CameraCaptureSession.StateCallback mSessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
            EltadorLog.d(TAG, "CameraCaptureSession onConfigured");
            // Kept so stopPreview can stop and close it.
            mCaptureSession = cameraCaptureSession;
            mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
            // The auto-exposure frame-rate range runs from 1 up to option.fps, e.g. [1, 30] for 30
            // fps, so the rate may drop below the target.
            mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(1, option.fps));
            CaptureRequest request = mCaptureRequestBuilder.build();
            try {
                cameraCaptureSession.setRepeatingRequest(request, mCaptureCallback, mHandler);
            } catch (CameraAccessException e) {
                EltadorLog.e(TAG, "CameraCaptureSession onConfigured failed.", e);
            }
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
            EltadorLog.e(TAG, "CameraCaptureSession onConfigureFailed");
            // A session that cannot be configured releases everything, including the opened
            // device.
            stopPreview();
        }
    };

    private CameraDevice.StateCallback mCameraDeviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            EltadorLog.d(TAG, "CameraDevice onOpened");
            try {
                mCameraDevice = cameraDevice;
                // Targets added to this builder must be outputs of the session created below,
                // which is why both surfaces are passed to createCaptureSession.
                mCaptureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                if (mImageReader == null) {
                    // The reader holds at most 2 images, so each image must be closed, as the
                    // finally block in onImageAvailable does, before more can be acquired.
                    mImageReader = ImageReader.newInstance(option.previewWidth, option.previewHeight, ImageFormat.YUV_420_888, 2);
                    mImageReader.setOnImageAvailableListener(Camera2API.this, mHandler);
                }
                Surface imageSurface = mImageReader.getSurface();
                mCaptureRequestBuilder.addTarget(imageSurface);
                Surface captureSurface = null;
                // A SurfaceTexture takes precedence over a SurfaceView. Its buffer size is set so
                // the display stream has the same dimensions as the reader.
                if (surfaceTexture != null) {
                    surfaceTexture.setDefaultBufferSize(option.previewWidth, option.previewHeight);
                    captureSurface = new Surface(surfaceTexture);
                } else if (surfaceView != null) {
                    captureSurface = surfaceView.getHolder().getSurface();
                }
                if (captureSurface != null) {
                    EltadorLog.d(TAG, "CameraDevice onOpened -- 1");
                    mCaptureRequestBuilder.addTarget(captureSurface);
                    mCameraDevice.createCaptureSession(Arrays.asList(imageSurface, captureSurface), mSessionStateCallback, mHandler);
                } else {
                    EltadorLog.d(TAG, "CameraDevice onOpened -- 2");
                    // With no display surface set, frames reach only the ImageReader.
                    mCameraDevice.createCaptureSession(Collections.singletonList(imageSurface), mSessionStateCallback, mHandler);
                }
            } catch (CameraAccessException e) {
                EltadorLog.e(TAG, "CameraDevice onOpened failed.", e);

            }
            // This is logged even when the try block above ended in a caught exception.
            EltadorLog.d(TAG, "CameraDevice onOpened success.");
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            // Disconnect and error both go through stopPreview, which closes the device and quits
            // the handler thread.
            stopPreview();
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int i) {
            stopPreview();
        }
    };

    @Override
    public void onImageAvailable(ImageReader reader) {
        // The fps counter is optional; its value is logged only when touchFrame returns a positive
        // number.
        if (fps != null) {
            float fpsValue = fps.touchFrame();
            if (fpsValue > 0) {
                EltadorLog.d(TAG, "onPreviewFrame cameraId = " + cameraId + ", fps = " + String.format("%.1f", fpsValue));
            }
        }

        Image image = reader.acquireNextImage();
        try {
            Image.Plane[] planes = image.getPlanes();

            final int width = image.getWidth();
            final int height = image.getHeight();

            final ByteBuffer yBuffer = planes[0].getBuffer();
            final ByteBuffer uBuffer = planes[1].getBuffer();
            final ByteBuffer vBuffer = planes[2].getBuffer();

            final int ySize = yBuffer.remaining();
            final int uSize = uBuffer.remaining();
            final int vSize = vBuffer.remaining();

            // 4:2:0 needs a full luma plane plus half as much chroma. For example, 640x480 gives
            // 307200 Y bytes plus 153600 chroma bytes, or 460800 in total.
            byte[] data = new byte[width * height * 3 / 2];

            // option.format decides the layout that onFrame receives, not the reader's format.
            switch (option.format) {
                case Option.FORMAT_NV21:
                case ImageFormat.NV21:
                    // interleaved VU after the Y plane
                    yBuffer.get(data, 0, ySize);

                    // With pixel stride 1 each chroma sample is its own byte, so index i goes to
                    // ySize + 2i (V) and ySize + 2i + 1 (U). For example, i = 1 fills ySize + 2
                    // and ySize + 3.
                    if (1 == planes[1].getPixelStride()) {
                        for (int i = 0; i < uSize; i++) {
                            data[ySize + 2 * i] = vBuffer.get(i);
                            data[ySize + 2 * i + 1] = uBuffer.get(i);
                        }
                    } else if (2 == planes[1].getPixelStride()) {
                        // With pixel stride 2 only every second byte is a sample of that plane.
                        // Stepping i by 2 and writing at ySize + i puts the V0/U0 pair at ySize,
                        // ySize + 1, and at i = 2 the next pair at ySize + 2, ySize + 3.
                        for (int i = 0; i < uSize; i += 2) {
                            data[ySize + i] = vBuffer.get(i);
                            data[ySize + i + 1] = uBuffer.get(i);
                        }
                    }
                    break;
                case ImageFormat.YV12:
                default:
                    // planar: Y, then V, then U
                    yBuffer.get(data, 0, ySize);

                    if (1 == planes[1].getPixelStride()) {
                        // Both chroma planes are copied whole: the V block follows Y, and the U
                        // block starts right after V.
                        vBuffer.get(data, ySize, vSize);
                        uBuffer.get(data, ySize + vSize, uSize);
                    } else if (2 == planes[1].getPixelStride()) {
                        int start = ySize;
                        // The U block starts one quarter-size plane, width * height / 4 bytes,
                        // after the V block, and source byte i lands at offset i / 2.
                        int addNum = width * height / 4;
                        for (int i = 0; i < uSize; i += 2) {
                            // For 640x480 at i = 4, V goes to ySize + 2 and U to ySize + 76800 +
                            // 2.
                            data[start + i / 2] = vBuffer.get(i);
                            data[start + addNum + i / 2] = uBuffer.get(i);
                        }
                    }
                    break;
            }

            // The timestamp is wall-clock time at repacking. The option is passed so the receiver
            // knows size and layout.
            onFrame(cameraId, data, System.currentTimeMillis(), option);
        } catch (Exception e) {
            EltadorLog.d(TAG, "onImageAvailable Exception!");
            e.printStackTrace();
        } finally {
            // 释放
            image.close();
        }
    }
}
