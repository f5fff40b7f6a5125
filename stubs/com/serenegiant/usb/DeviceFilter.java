/*
 * Replacement for the UVC library's USB device filter (com.serenegiant.usb), written from
 * USBCameraAPI's calls: the library's own builds are Android AARs around a native libuvc.
 */
package com.serenegiant.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

/**
 * Matches a USB device when each given value equals the device's; -1 and null mean any. Class,
 * subclass and protocol may match the device's own or those of one of its interfaces.
 */
public class DeviceFilter {
    private final int vendorId;
    private final int productId;
    private final int deviceClass;
    private final int deviceSubclass;
    private final int deviceProtocol;
    private final String manufacturerName;
    private final String productName;
    private final String serialNumber;

    public DeviceFilter(int vendorId, int productId, int deviceClass, int deviceSubclass,
                        int deviceProtocol, String manufacturerName, String productName,
                        String serialNumber) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.deviceClass = deviceClass;
        this.deviceSubclass = deviceSubclass;
        this.deviceProtocol = deviceProtocol;
        this.manufacturerName = manufacturerName;
        this.productName = productName;
        this.serialNumber = serialNumber;
    }

    public boolean matches(UsbDevice device) {
        // A device's serial number is read only when the filter names one: Android refuses it
        // before the app holds the device's permission.
        if (!matches(vendorId, device.getVendorId()) || !matches(productId, device.getProductId())
                || !matches(manufacturerName, device.getManufacturerName())
                || !matches(productName, device.getProductName())
                || serialNumber != null && !serialNumber.equals(device.getSerialNumber())) {
            return false;
        }
        if (matchesClass(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) {
            return true;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (matchesClass(usbInterface.getInterfaceClass(), usbInterface.getInterfaceSubclass(),
                    usbInterface.getInterfaceProtocol())) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesClass(int clazz, int subclass, int protocol) {
        return matches(deviceClass, clazz) && matches(deviceSubclass, subclass)
                && matches(deviceProtocol, protocol);
    }

    private static boolean matches(int wanted, int value) {
        return wanted == -1 || wanted == value;
    }

    private static boolean matches(String wanted, String value) {
        return wanted == null || wanted.equals(value);
    }
}
