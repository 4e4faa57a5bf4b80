// Stand-in for com.hoho.android.usbserial.driver.UsbSerialProber of the usb-serial-for-android
// library (not served by any registry): finds the attached USB devices that have a serial data
// interface (a bulk IN and a bulk OUT endpoint) through Android's UsbManager. Only the members the
// project calls; findAllDrivers(UsbManager, int) is this project's form, whose int is the N of a
// script's "usb:N".
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsbSerialProber {
    public static final int PROLIFIC_VENDOR_ID = 0x067B;

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    /**
     * One driver per serial-capable device, ordered by device name. With index 0 or more only
     * the device at that position is returned (none if there are fewer); -1 returns all.
     */
    public List<UsbSerialDriver> findAllDrivers(UsbManager manager, int index) {
        List<UsbDevice> devices = new ArrayList<UsbDevice>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (hasSerialInterface(device)) devices.add(device);
        }
        Collections.sort(devices, (a, b) -> a.getDeviceName().compareTo(b.getDeviceName()));
        List<UsbSerialDriver> drivers = new ArrayList<UsbSerialDriver>();
        for (int i = 0; i < devices.size(); i++) {
            if (index >= 0 && i != index) continue;
            UsbDevice device = devices.get(i);
            UsbSerialPort port = device.getVendorId() == PROLIFIC_VENDOR_ID
                    ? new ProlificSerialDriver.ProlificSerialPort(device)
                    : new UsbSerialPort(device);
            drivers.add(new UsbSerialDriver(device, port));
        }
        return drivers;
    }

    public static boolean hasSerialInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            boolean in = false, out = false;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = true;
                else out = true;
            }
            if (in && out) return true;
        }
        return false;
    }
}
