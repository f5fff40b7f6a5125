/*
 * Tests USBCameraAPI with Robolectric's UsbManager holding built UVC-like devices, whose ids
 * ShadowUsbDeviceId derives from their paths. Camera id 2 is used throughout, and only devices on
 * bus 002 are expected to start. starts adds one device, runs a start and stop, and removes the
 * device again, so each case sees only its own device. Frames come from another thread, hence the
 * blocking queue and timed polls.
 */
package com.eltador.camera.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.eltador.camera.library.base.ICameraAPI;
import com.eltador.camera.library.base.Option;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbDeviceId.class)
public class USBCameraAPITest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowUsbManager usbManager = shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE));
    /**
     * add, used by the callback, throws once 1000 entries are waiting.
     */
    private final BlockingQueue<String> frames = new ArrayBlockingQueue<>(1000);
    private Camera2Manager manager;
    private USBCameraAPI camera;

    @Before
    public void setUp() {
        manager = Camera2ManagerTest.freshManager();
        manager.init(context);
    }

    @After
    public void tearDown() {
        // The field is set by starts and by the last two tests.
        // attachedCameraDeliversFramesUntilClosed uses a local variable, closes it itself and
        // leaves the field null.
        if (camera != null) {
            camera.stopPreview();
        }
        manager.release();
    }

    /** A UVC camera as a phone's USB host reports it: class 0xEF/0x02, on the given bus. */
    private static UsbDevice device(String address, int interfaceClass) {
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        // Interface class 0x0E is the USB video class, subclass 1 its video control interface;
        // tests pass 0xFF to present a vendor-specific one.
        UsbInterface video = new UsbInterface(0, 0, "video", interfaceClass, 1, 0);
        video.setEndpoints(new UsbEndpoint[0]);
        configuration.setInterfaces(new UsbInterface[] {video});
        // Device class 0xEF, subclass 0x02, protocol 0x01 is the USB triple for a device built
        // from interface associations, as webcams report. The serial reader answers "serial" for
        // any package.
        return new UsbDevice.Builder("/dev/bus/usb/" + address, 0x046d, 0x0825, 0xEF, 0x02, 0x01,
                "maker", "webcam", "1.0", new UsbConfiguration[] {configuration}, "serial",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
    }

    private boolean starts(UsbDevice device, boolean permission, Option option) {
        usbManager.addOrUpdateUsbDevice(device, permission);
        camera = new USBCameraAPI(context, 2);
        if (option != null) {
            camera.options(option);
        }
        camera.startPreview();
        boolean started = camera.isPreviewed();
        // Stops the camera and detaches the device before returning, so the next case starts with
        // an empty USB manager.
        camera.stopPreview();
        usbManager.removeUsbDevice(device);
        return started;
    }

    @Test
    public void attachedCameraDeliversFramesUntilClosed() throws InterruptedException {
        usbManager.addOrUpdateUsbDevice(device("002/003", 0x0E), true);
        ICameraAPI camera = manager.createUSBCamera(2);
        camera.registerPreviewCallback((id, data, ts, option) -> frames.add(id + ":" + data.length));
        manager.open(camera);
        Camera2ManagerTest.idleWorker(manager);

        assertTrue(camera.isPreviewed());
        for (int i = 0; i < 3; i++) {
            // Each frame is 1280 * 720 * 3 / 2 = 1382400 bytes with no options set. poll returns
            // null after 5 s without a frame, which fails the assert.
            assertEquals("2:" + 1280 * 720 * 3 / 2, frames.poll(5, TimeUnit.SECONDS));
        }
        // At least 3, since more frames may have arrived by now.
        assertTrue(camera.getOutputFrameCount() >= 3);
        manager.close(camera);
        Camera2ManagerTest.idleWorker(manager);
        assertFalse(camera.isPreviewed());
    }

    @Test
    public void devicesThatDoNotFitStartNoCamera() {
        // The control case; each refused case below differs from it in one respect only.
        assertTrue(starts(device("002/004", 0x0E), true, null));
        assertFalse("vendor-specific interface", starts(device("002/005", 0xFF), true, null));
        assertFalse("another bus", starts(device("003/001", 0x0E), true, null));
        assertFalse("no permission", starts(device("002/006", 0x0E), false, null));
        Option unlisted = new Option.Builder().previewWidth(320).previewHeight(240).build();
        // No device built here lists 320x240, so the start is refused.
        assertFalse("unlisted size", starts(device("002/007", 0x0E), true, unlisted));
    }

    @Test
    public void fakeFramesLeaveTheDefaultOptionOfLaterStarts() {
        usbManager.addOrUpdateUsbDevice(device("002/003", 0x0E), true);
        camera = new USBCameraAPI(context, 2);
        camera.startPreview();
        camera.setPreviewCallback((id, data, ts, option) -> { });
        camera.setFakeEnable(true);
        // A 2x2 NV21 fake takes 4 + 2 = 6 bytes. starts then builds a new USBCameraAPI, which must
        // still start with defaults, so the fake's size and format must not affect the option of
        // later starts.
        camera.fakeFrame(new byte[6], 0, 2, 2, Option.FORMAT_NV21);
        camera.stopPreview();
        assertTrue(starts(device("002/003", 0x0E), true, null));
    }

    @Test
    public void detachStopsTheRunningCameraAndForgetsTheDevice() {
        UsbDevice device = device("002/003", 0x0E);
        usbManager.addOrUpdateUsbDevice(device, true);
        camera = new USBCameraAPI(context, 2);
        camera.startPreview();
        assertTrue(camera.isPreviewed());

        usbManager.removeUsbDevice(device);
        // The device is removed first and then the detach broadcast is sent; idling the main
        // looper delivers it to registered receivers.
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(camera.isPreviewed());
        // Detach both stops preview and clears the device the camera held.
        assertNull(ReflectionHelpers.getField(camera, "usbDevice"));
    }
}
