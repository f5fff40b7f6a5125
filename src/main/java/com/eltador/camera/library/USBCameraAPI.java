/*
 * Drives a USB camera through the serenegiant USBMonitor and UVCCamera classes and sends its
 * frames to the inherited onFrame sink. Opening is asynchronous: startPreview only registers the
 * monitor and asks for permission. The monitor's callbacks then pick the device whose id divided
 * by 1000 equals cameraId and open it from onConnect through startCamera. onDetach and
 * onDisconnect undo this for the same device, and stopPreview closes the camera and unregisters
 * the monitor. startCamera and stopCamera are synchronized and share the uvcCamera field, which
 * marks an open camera.
 */
package com.eltador.camera.library;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Looper;

import com.eltador.camera.library.base.BaseCameraAPI;
import com.eltador.camera.library.base.Option;
import com.eltador.sdk.library.modules.log.EltadorLog;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.USBMonitor.OnDeviceConnectListener;
import com.serenegiant.usb.USBMonitor.UsbControlBlock;
import com.serenegiant.usb.UVCCamera;

import java.nio.ByteBuffer;
import java.util.List;

public class USBCameraAPI extends BaseCameraAPI implements IFrameCallback, OnDeviceConnectListener {
  private static final String TAG = "Camera2Manager-UVC";
  /**
   * Defaults to YCbCr_420_SP, the one PixelFormat that convert2UVCFormat names explicitly.
   */
  private static final Option DEFAULT_OPTION = new Option.Builder()
      .previewHeight(Option.DEFAULT_HEIGHT)
      .previewWidth(Option.DEFAULT_WIDTH)
      .format(PixelFormat.YCbCr_420_SP)
      .fps(Option.DEFAULT_FPS)
      .build();
  private UVCCamera uvcCamera;
  /**
   * Created in the constructor with this object as listener, so device events arrive at the on*
   * methods below between register and unregister.
   */
  private USBMonitor usbMonitor;
  /**
   * Kept from onAttach so that a later startPreview can ask for permission again without waiting
   * for a new attach; cleared in onDetach.
   */
  private UsbDevice usbDevice;


  public USBCameraAPI(Context context, int cameraId) {
    usbMonitor = new USBMonitor(context, this);
    usbMonitor.addDeviceFilter(getFilter());
    this.cameraId = cameraId;
  }

  @Override
  public boolean startPreview() {
    EltadorLog.d(TAG, "startPreview");

    // Returns true once the monitor is registered; whether the camera actually opens is only known
    // later in onConnect, which sets isPreviewed.
    usbMonitor.register();
    if (usbDevice != null) {
      usbMonitor.requestPermission(usbDevice);
    }
    return true;
  }

  @Override
  public boolean stopPreview() {
    EltadorLog.d(TAG, "stopPreview");
    // The camera is closed first and the monitor unregistered afterwards; the result shows only
    // whether a camera was open.
    boolean rst = stopCamera();
    usbMonitor.unregister();
    return rst;
  }


  @Override
  public void onFrame(ByteBuffer byteBuffer) {
    if (fps != null) {
      float fpsValue = fps.touchFrame();
      if (fpsValue > 0) {
        EltadorLog.d(TAG, "onFrame cameraId = " + cameraId + ", fps = " +
            String.format("%.1f", fpsValue));
      }
    }
    // The remaining bytes are copied into a new array for each frame, which moves the buffer's
    // position to its end and gives onFrame a byte[] of its own.
    byte[] dst = new byte[byteBuffer.remaining()];
    byteBuffer.get(dst, 0, dst.length);
    onFrame(cameraId, dst, System.currentTimeMillis(), option);
  }

  @Override
  public void onAttach(UsbDevice usbDevice) {
    EltadorLog.d(TAG, "onAttach: name = " + usbDevice.getDeviceName() + ", id = " + usbDevice.getDeviceId());
    int count = usbDevice.getInterfaceCount();
    // A device is dropped as soon as any one interface reports 0xFF as its class, subclass or
    // protocol, even if its other interfaces would pass.
    for (int i = 0; i < count; i++) {
      UsbInterface usbInterface = usbDevice.getInterface(i);
      int intClass = usbInterface.getInterfaceClass();
      int intSubClass = usbInterface.getInterfaceSubclass();
      int intProClass = usbInterface.getInterfaceProtocol();
      if (intClass == 0xFF || intSubClass == 0xFF || intProClass == 0xFF) {
        EltadorLog.d(TAG, "onAttach: drop the device = " + usbDevice);
        return;
      }
    }

    // Integer division maps device ids to camera ids; for example, 2005 / 1000 = 2, so any id from
    // 2000 to 2999 is treated as camera 2. onDetach, onConnect and onDisconnect use the same
    // mapping.
    int usbId = usbDevice.getDeviceId() / 1000;
    if (cameraId == usbId) {
      this.usbDevice = usbDevice;
      // Permission is also asked for on attach, so a camera plugged in after startPreview opens
      // without another call.
      usbMonitor.requestPermission(usbDevice);
    }
  }

  @Override
  public void onDetach(UsbDevice device) {
    EltadorLog.d(TAG, "onDetach: name = " + device.getDeviceName() + ", id = " + device.getDeviceId());
    int usbId = device.getDeviceId() / 1000;
    if (cameraId == usbId) {
      // Only the remembered device is cleared here; an open camera is stopped by onDisconnect.
      usbDevice = null;
    }
  }

  @Override
  public void onConnect(UsbDevice usbDevice, UsbControlBlock usbControlBlock, boolean createNew) {
    EltadorLog.d(TAG, "onConnect: name = " + usbDevice.getDeviceName() + ", id = " + usbDevice.getDeviceId());
    int usbId = usbDevice.getDeviceId() / 1000;
    if (cameraId == usbId) {
      try {
        EltadorLog.e(TAG, "onConnect: Thread = [" + Thread.currentThread().getName() + "]");
        EltadorLog.d(TAG, "onConnect: Thread lopper = [" + Looper.myLooper() + "]");
        // Failures are caught and logged, so the monitor callback does not throw and callers get
        // no error.
        startCamera(usbControlBlock);
      } catch (Exception e) {
        EltadorLog.e(TAG, "onConnect -- startCamera fail,", e);
      }
    }
  }

  @Override
  public void onDisconnect(UsbDevice usbDevice, UsbControlBlock usbControlBlock) {
    EltadorLog.d(TAG, "onDisconnect: name = " + usbDevice.getDeviceName() + ", id = " + usbDevice.getDeviceId());
    int usbId = usbDevice.getDeviceId() / 1000;
    if (cameraId == usbId) {
      // The monitor stays registered, so attaching the same camera again asks for permission in
      // onAttach and reopens it.
      stopCamera();
    }
  }

  @Override
  public void onCancel(UsbDevice usbDevice) {
    EltadorLog.d(TAG, "onCancel: name = " + usbDevice.getDeviceName() + ", id = " + usbDevice.getDeviceId());
  }

  private boolean checkSupportFormat(UVCCamera camera, int format) {
    boolean support = false;
    // Only 0x05 and 0x02 are accepted; startCamera passes the value returned by convert2UVCFormat.
    switch (format) {
      case 0x05:
        support = true;
        break;
      case 0x02:
        support = true;
        break;
      default:break;
    }
    return support;
  }

  private boolean checkSupportSize(UVCCamera camera, int width, int height) {
    EltadorLog.d(TAG, "checkSupportSize() called with: camera = [" + camera + "], width = [" + width + "], height = [" + height + "]");
    boolean support = false;
    // The size list is read from the opened camera, which is why startCamera calls this method
    // after open.
    List<Size> supportedSize = camera.getSupportedSizeList();
    EltadorLog.e(TAG, "checkSupportSize: supportedSize = " + supportedSize.size());
    for (Size size : supportedSize) {
      EltadorLog.d(TAG, "checkSupportSize: size = [" + size.toString() + "]");
      if (size.width == width && size.height == height) {
        support = true;
      }
    }
    return support;
  }

  private synchronized boolean startCamera(UsbControlBlock block) {
    // A second connect while a camera is open returns false and leaves the running camera in
    // place.
    if (block == null) {
      EltadorLog.e(TAG, "startCamera: block is null!");
      return false;
    }
    if (uvcCamera != null) {
      EltadorLog.e(TAG, "startCamera: uvcCamera is working!");
      return false;
    }
    uvcCamera = new UVCCamera();

    uvcCamera.open(block);

    if (option == null) {
      option = DEFAULT_OPTION;
    }
    if (!checkSupportFormat(uvcCamera, convert2UVCFormat(option.format))) {
      EltadorLog.e(TAG, "startCamera: not support the preview format!");
      return false;
    }
    if (!checkSupportSize(uvcCamera, option.previewWidth, option.previewHeight)) {
      EltadorLog.e(TAG, "startCamera: not support the preview size!");
      return false;
    }

    // With neither target set, no preview surface is given to the camera.
    if (surfaceView != null) {
      uvcCamera.setPreviewDisplay(surfaceView.getHolder());
    } else if(surfaceTexture != null){
      uvcCamera.setPreviewTexture(surfaceTexture);
    }

    EltadorLog.e(TAG, "startCamera: w = [" + option.previewWidth + "]," + "h =" + option.previewHeight + "]," +
        "min_fps =[" + 1 + "], max_fps =[" + option.fps + "]," + "format =[" + 1 + "]");
    // The size checked above against the camera's list is applied before the frame callback is set
    // and the preview starts.
    uvcCamera.setPreviewSize(option.previewWidth, option.previewHeight, 1);
    uvcCamera.setFrameCallback(this, convert2UVCFormat(option.format));

    uvcCamera.startPreview();
    EltadorLog.d(TAG, "startCamera success, camera = " + cameraId);
    isPreviewed = true;
    return true;
  }

  private synchronized boolean stopCamera() {
    EltadorLog.d(TAG, "stopCamera camera = " + cameraId);
    // Returns false when nothing is open, for example when onDisconnect already stopped the camera
    // and stopPreview is called later.
    if (uvcCamera == null) {
      EltadorLog.e(TAG, "stopCamera: uvc camera is null");
      return false;
    }
    uvcCamera.stopPreview();
    uvcCamera.close();
    uvcCamera.destroy();
    // Clearing the field lets the next onConnect create a fresh camera in startCamera.
    uvcCamera = null;
    isPreviewed = false;

    EltadorLog.d(TAG, "stopCamera success. camera = " + cameraId);
    return true;
  }

  private int convert2UVCFormat(int format) {
    // Every input yields 0x05: YCbCr_420_SP maps to it explicitly, and any other format keeps this
    // initial value.
    int ret = 0x05;
    switch (format) {
      case PixelFormat.YCbCr_420_SP:
        ret = 0x05;
        break;
      default:break;
    }
    return ret;
  }

  private DeviceFilter getFilter() {
    int vendorId = -1;
    int productId = -1;
    // Only the class and subclass get concrete values here; vendor, product and protocol stay -1
    // and the three strings stay null.
    int deviceClass = 0xEF;
    int deviceSubclass = 0x02;
    int deviceProtocol = -1;
    String manufacturerName = null;
    String productName = null;
    String serialNumber = null;
    return new DeviceFilter(vendorId, productId, deviceClass, deviceSubclass,
        deviceProtocol, manufacturerName, productName, serialNumber);
  }
}
