/*
 * Thread body that polls the port's interrupt endpoint for modem-line status until the port's stop
 * flag is set. It stores the latest status byte in the port state, and on a malformed packet it
 * stores the exception there for others to read.
 */
package unnamed;

import com.hoho.android.usbserial.driver.ProlificSerialDriver;

import java.io.IOException;

//Status poller thread implementation, may be used to poll for CTS / DSR / CD / RI changes
public class SerialStatusPoller implements Runnable {
  public final ProlificSerialDriver.ProlificSerialPort state;

  public SerialStatusPoller(ProlificSerialDriver.ProlificSerialPort state) {
    this.state = state;
  }

  @Override
  public void run() {
    try {
      while (!state.mStopReadStatusThread) {
        byte[] buffer = new byte[10];
        // The 500 ms timeout makes the call return even when nothing arrives, so the stop flag is
        // checked regularly.
        int bytesRead = state.mConnection.bulkTransfer(state.mInterruptEndpoint, buffer, buffer.length, 500);

        if (bytesRead > 0) {
          // Only full 10-byte packets are accepted; a short one ends polling through the catch
          // below.
          if (bytesRead != buffer.length) {
            throw new IOException(String.format("Invalid CTS / DSR / CD / RI " +
                    "status buffer received, expected %d bytes, but received %d",
                buffer.length, bytesRead));
          }

          // Only the ninth byte is kept, masked to the 0 to 255 range.
          state.mStatus = buffer[8] & 0xff;
        }
      }
    } catch (IOException e) {
      state.mReadStatusException = e;
    }
  }
}
