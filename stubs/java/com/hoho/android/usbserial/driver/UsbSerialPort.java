// Stand-in for com.hoho.android.usbserial.driver.UsbSerialPort of the usb-serial-for-android
// library (not served by any registry): one serial port of a USB device, driven over Android's
// UsbDeviceConnection with bulk transfers and the USB CDC-ACM class requests. Only the members
// the project calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class UsbSerialPort {
    public static final int SET_LINE_CODING = 0x20;
    public static final int SET_CONTROL_LINE_STATE = 0x22;
    public static final int REQUEST_TYPE_CLASS_OUT = 0x21;

    public final UsbDevice device;
    public UsbDeviceConnection mConnection;
    public UsbInterface controlInterface;
    public UsbInterface dataInterface;
    public UsbEndpoint readEndpoint;
    public UsbEndpoint writeEndpoint;
    public boolean dtr = false;
    public boolean rts = false;

    public UsbSerialPort(UsbDevice device) {
        this.device = device;
    }

    /**
     * Claims the interface holding a bulk IN and a bulk OUT endpoint; the control requests go to
     * the communication-class interface when there is one, else to that same interface.
     */
    public void open(UsbDeviceConnection connection) throws IOException {
        if (connection == null) throw new IOException("No USB connection");
        if (mConnection != null) throw new IOException("Already open");
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && controlInterface == null) controlInterface = intf;
            UsbEndpoint in = null, out = null;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
                else out = ep;
            }
            if (in != null && out != null && dataInterface == null) {
                dataInterface = intf;
                readEndpoint = in;
                writeEndpoint = out;
            }
        }
        if (dataInterface == null) throw new IOException("No bulk endpoints on " + device.getDeviceName());
        if (controlInterface == null) controlInterface = dataInterface;
        if (controlInterface != dataInterface && !connection.claimInterface(controlInterface, true))
            throw new IOException("Could not claim control interface");
        if (!connection.claimInterface(dataInterface, true))
            throw new IOException("Could not claim data interface");
        mConnection = connection;
        opened(connection);
    }

    /** Called at the end of open; a port of a particular chip adds its own set-up here. */
    protected void opened(UsbDeviceConnection connection) throws IOException {
    }

    public void close() throws IOException {
        if (mConnection == null) throw new IOException("Already closed");
        try {
            mConnection.releaseInterface(dataInterface);
            if (controlInterface != dataInterface) mConnection.releaseInterface(controlInterface);
        } finally {
            mConnection.close();
            mConnection = null;
        }
    }

    /** Reads what arrives within the timeout (0 waits); returns the count, 0 when nothing came. */
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        if (mConnection == null) throw new IOException("Port not open");
        int n = mConnection.bulkTransfer(readEndpoint, dest, dest.length, timeoutMillis);
        return Math.max(n, 0);
    }

    /** Writes all of src in packets of the endpoint's size; throws when a packet is not taken. */
    public int write(byte[] src, int timeoutMillis) throws IOException {
        if (mConnection == null) throw new IOException("Port not open");
        int packet = Math.max(1, writeEndpoint.getMaxPacketSize());
        int offset = 0;
        while (offset < src.length) {
            int length = Math.min(packet, src.length - offset);
            byte[] chunk = new byte[length];
            System.arraycopy(src, offset, chunk, 0, length);
            int n = mConnection.bulkTransfer(writeEndpoint, chunk, length, timeoutMillis);
            if (n <= 0) throw new IOException("Write failed at " + offset + " of " + src.length);
            offset += n;
        }
        return offset;
    }

    /**
     * Baud rate, data bits (5..8), stop bits (1, 2, or 3 for 1.5) and parity (0 none, 1 odd,
     * 2 even, 3 mark, 4 space), sent as the CDC line coding.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        int stopCode = stopBits == 2 ? 2 : stopBits == 3 ? 1 : 0;
        byte[] coding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) stopCode, (byte) parity, (byte) dataBits };
        control(SET_LINE_CODING, 0, coding);
    }

    public void setDTR(boolean value) throws IOException {
        dtr = value;
        control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
    }

    public void setRTS(boolean value) throws IOException {
        rts = value;
        control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
    }

    public void control(int request, int value, byte[] data) throws IOException {
        if (mConnection == null) throw new IOException("Port not open");
        int length = data == null ? 0 : data.length;
        int result = mConnection.controlTransfer(REQUEST_TYPE_CLASS_OUT, request, value,
                controlInterface.getId(), data, length, 5000);
        if (result < 0) throw new IOException("Control request 0x" + Integer.toHexString(request) + " failed: " + result);
    }
}
