// Stand-in for com.hoho.android.usbserial.driver.ProlificSerialDriver of the usb-serial-for-android
// library (not served by any registry): the port of a Prolific PL2303 adapter. Besides the serial
// port it keeps the interrupt IN endpoint on which the chip reports its modem-status lines, and
// the fields that unnamed.SerialStatusPoller reads and writes while it polls that endpoint.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;

public class ProlificSerialDriver {

    public static class ProlificSerialPort extends UsbSerialPort {
        public volatile boolean mStopReadStatusThread = false;
        public UsbEndpoint mInterruptEndpoint;
        /** The status byte of the last report (CTS, DSR, CD, RI bits). */
        public volatile int mStatus = 0;
        public volatile IOException mReadStatusException = null;

        public ProlificSerialPort(UsbDevice device) {
            super(device);
        }

        @Override
        protected void opened(UsbDeviceConnection connection) throws IOException {
            for (int e = 0; e < dataInterface.getEndpointCount(); e++) {
                UsbEndpoint ep = dataInterface.getEndpoint(e);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && ep.getDirection() == UsbConstants.USB_DIR_IN)
                    mInterruptEndpoint = ep;
            }
        }

        @Override
        public void close() throws IOException {
            mStopReadStatusThread = true;
            super.close();
        }
    }
}
