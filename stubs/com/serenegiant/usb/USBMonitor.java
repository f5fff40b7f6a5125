/*
 * Replacement for the UVC library's USB monitor (com.serenegiant.usb), written from
 * USBCameraAPI's calls over Android's UsbManager: the library's own builds are Android AARs
 * around a native libuvc.
 */
package com.serenegiant.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reports the attach and detach of USB devices that its filters match, and opens a device once
 * the app holds its permission.
 */
public class USBMonitor {
    private final Context context;
    private final UsbManager usbManager;
    private final OnDeviceConnectListener listener;
    private final List<DeviceFilter> filters = new ArrayList<>();
    private final Map<String, UsbControlBlock> connected = new HashMap<>();
    private BroadcastReceiver receiver;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.listener = listener;
    }

    public synchronized void addDeviceFilter(DeviceFilter filter) {
        filters.add(filter);
    }

    /**
     * Reports each matching device already attached, then listens for attach and detach until
     * unregister.
     */
    public synchronized void register() {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device == null || !matches(device)) {
                    return;
                }
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                    listener.onAttach(device);
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                    UsbControlBlock block = removeConnected(device);
                    if (block != null) {
                        listener.onDisconnect(device, block);
                        block.close();
                    }
                    listener.onDetach(device);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, intentFilter);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (matches(device)) {
                listener.onAttach(device);
            }
        }
    }

    public synchronized void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Opens the device and reports onConnect where the app holds its permission; reports onCancel
     * otherwise.
     */
    public void requestPermission(UsbDevice device) {
        // Without permission this stub reports onCancel at once, whereas the library's USBMonitor
        // asks the user through the system permission dialog and reports onCancel only on refusal.
        if (!usbManager.hasPermission(device)) {
            listener.onCancel(device);
            return;
        }
        UsbControlBlock block = new UsbControlBlock(usbManager.openDevice(device));
        synchronized (this) {
            connected.put(device.getDeviceName(), block);
        }
        // createNew is always true here, even when the same device is requested again, whereas the
        // library reuses its existing control block for that device and then reports false.
        listener.onConnect(device, block, true);
    }

    private synchronized boolean matches(UsbDevice device) {
        for (DeviceFilter filter : filters) {
            if (filter.matches(device)) {
                return true;
            }
        }
        return false;
    }

    private synchronized UsbControlBlock removeConnected(UsbDevice device) {
        return connected.remove(device.getDeviceName());
    }

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDetach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /**
     * The connection to an opened device.
     */
    public static class UsbControlBlock {
        private final UsbDeviceConnection connection;

        public UsbControlBlock(UsbDeviceConnection connection) {
            this.connection = connection;
        }

        public void close() {
            connection.close();
        }
    }
}
