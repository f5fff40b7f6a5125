/*
 * Installed through @Config in USBCameraAPITest so that devices built with different paths get
 * different ids.
 */
package com.eltador.camera.library;

import android.hardware.usb.UsbDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part for USB tests: Robolectric leaves UsbDevice's native id lookup at 0, where a
 * phone gives bus * 1000 + address for a name such as /dev/bus/usb/002/003.
 */
@Implements(UsbDevice.class)
public class ShadowUsbDeviceId {
    @Implementation
    protected static int native_get_device_id(String name) {
        String[] parts = name.split("/");
        // "/dev/bus/usb/002/003" splits to "002" and "003", giving 2 * 1000 + 3 = 2003.
        return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
    }
}
