// Stand-in for com.hoho.android.usbserial.driver.UsbSerialDriver of the usb-serial-for-android
// library (not served by any registry): a USB device with its serial ports. Only the members the
// project calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialDriver {
    public final UsbDevice device;
    public final List<UsbSerialPort> ports = new ArrayList<UsbSerialPort>();

    public UsbSerialDriver(UsbDevice device, UsbSerialPort port) {
        this.device = device;
        ports.add(port);
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
