/*
 * Opens the first USB serial device found, sets its line parameters and hands readListener to an
 * IoManager run on a single-thread executor. Incoming data is either sent on whole as decoded text
 * or split byte by byte by processByte, which groups tokens by markers or packet size before
 * raising a Base64-wrapped event through eventListener. Outgoing text, hex or decimal values are
 * queued into the IoManager's write buffer. Mode, framing and timeout fields are set from the
 * caller's thread and read while data arrives, and pendingData carries an unfinished frame from
 * one byte to the next.
 */
package unnamed;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Base64;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbSerialConnection implements IBase {
    public Context context;
    public String eventId;

    /**
     * Sizes in bytes for the IoManager buffers; startIoManager allocates from these, and both
     * setters replace zero or negative values with 16384.
     */
    public int readBufferSize = 16384;
    public int writeBufferSize = 16384;
    public IoManager ioManager;
    /**
     * One worker thread; stopIoManager shuts it down, after which a further submit would be
     * rejected.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public String eventName;
    public IEvent eventListener;
    /**
     * Unfinished frame built by processByte; volatile, so a write from the reading thread is
     * visible to other threads.
     */
    public volatile String pendingData = "";

    public UsbSerialDriver driver;
    public UsbSerialPort port;
    /**
     * Marker framing is active whenever endMarker is non-null and then takes precedence over
     * packetSize; startMarker may stay null.
     */
    public String startMarker = null;
    public String endMarker = null;
    /**
     * setMode always leaves exactly one of the three set; text is the starting mode.
     */
    public boolean hexMode = false;
    public boolean intMode = false;
    public boolean textMode = true;
    public String charset = "US-ASCII";
    /**
     * Bytes per packet; in processByte a value of 0 or 1 emits each token on its own.
     */
    public int packetSize = 0;
    /**
     * Gap in milliseconds after which a partial frame is dropped; 0 turns the check off.
     */
    public long timeoutMillis = 0;
    /**
     * used internally for timeouts
     */
    public long lastReadTime = 0;

    public final IoManager.DataListener readListener = new IoManager.DataListener() {
        @Override
        public void onData(byte[] data) {
            try {
                // Plain text with no framing skips per-byte work: the whole chunk is decoded with
                // charset and sent as one event.
                if (UsbSerialConnection.this.textMode && (UsbSerialConnection.this.packetSize == 0 && UsbSerialConnection.this.endMarker == null)) {
                    String strData = new String(data, UsbSerialConnection.this.charset);
                    if (UsbSerialConnection.this.eventName != null) {
                        // The decoded string is re-encoded with the platform default charset
                        // before Base64, so the event carries the text rather than the raw bytes.
                        String b64Data = Base64.encodeToString(strData.getBytes(), Base64.NO_WRAP);
                        // The value is atob(\"...\") with backslash-escaped quotes around the
                        // Base64 text; nothing is raised when eventName is null.
                        UsbSerialConnection.this.eventListener.OnEvent(UsbSerialConnection.this.eventId, UsbSerialConnection.this.eventName, "atob(\\\"" + b64Data + "\\\")");
                    }
                } else {
                    for (int i = 0; i < data.length; i++) {
                        final byte b = data[i];
                        processByte(UsbSerialConnection.this, b);
                    }
                }
            } catch (Exception ex) {
                // Decoding and listener failures are logged here and not rethrown to the caller of
                // onData.
                Log.e("Nxt", "USB read failed", ex);
            }
        }
    };

    public UsbSerialConnection(Context ctx, IEvent listener, int baudRate, int dataBits, int stopBits, int parity, int driverIndex) throws IOException {
        context = ctx;
        eventListener = listener;
        int baudRate2;
        int dataBits2;
        int stopBits2;
        int parity2;

        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // Find the connected devices.
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager, driverIndex);

        if (availableDrivers.isEmpty() && DebugFlags.enabled) {
            Log.d("Nxt", "No USB devices found!");
        }

        // Open a connection to the first available driver.
        driver = availableDrivers.get(0);
        // Only the first driver and its first port are used; with an empty list, get(0) throws
        // IndexOutOfBoundsException after the debug message.
        UsbDeviceConnection connection = manager.openDevice(driver.getDevice());
        if (connection == null && DebugFlags.enabled) {
            Log.d("Nxt", "Failed to get first driver!");
        }
        port = driver.getPorts().get(0);
        port.open(connection);

        // Zero means default: 115200 baud, 8 data bits and 1 stop bit; parity 0 stays 0 either
        // way.
        if (baudRate == 0) {
            baudRate2 = 115200;
        } else {
            baudRate2 = baudRate;
        }
        if (dataBits == 0) {
            dataBits2 = 8;
        } else {
            dataBits2 = dataBits;
        }
        if (stopBits == 0) {
            stopBits2 = 1;
        } else {
            stopBits2 = stopBits;
        }
        if (parity == 0) {
            parity2 = 0;
        } else {
            parity2 = parity;
        }
        try {
            port.setParameters(baudRate2, dataBits2, stopBits2, parity2);
        } catch (IOException | RuntimeException e) {
            try {
                port.close();
            } catch (IOException ignored) {
            }
            connection.close();
            throw e;
        }

        // Reading starts only once the line parameters are in place.
        startIoManager();
    }

    @Override
    public void SetId(String id) {
        this.eventId = id;
    }

    public void setReadBufferSize(int size) {
        int s2;
        // Needs startIoManager to have run, since ioManager is dereferenced. The old buffer is
        // swapped for an empty one under readBufferLock, so whatever it held is not carried over.
        if (size > 0) {
            s2 = size;
        } else {
            size = 16384;
            s2 = 16384;
        }
        this.readBufferSize = s2;
        IoManager manager = this.ioManager;
        synchronized (manager.readBufferLock) {
            manager.readBuffer = ByteBuffer.allocate(size);
        }
    }

    public void setWriteBufferSize(int size) {
        int s2;
        if (size > 0) {
            s2 = size;
        } else {
            size = 16384;
            s2 = 16384;
        }
        this.writeBufferSize = s2;
        IoManager manager = this.ioManager;
        // Locks the current write buffer object, the same monitor write uses, then swaps in an
        // empty buffer, so bytes queued in the old one are not carried over.
        synchronized (manager.writeBuffer) {
            manager.writeBuffer = ByteBuffer.allocate(size);
        }
    }

    public boolean isClosed() {
        return this.port == null;
    }

    /**
     * Kept in two places: the IoManager copy and the one processByte checks to drop stale partial
     * frames.
     */
    public void setTimeout(int timeout) {
        this.ioManager.timeoutMillis = timeout;
        this.timeoutMillis = timeout;
    }

    public void startIoManager() {
        // Does nothing when no driver was found.
        if (this.driver != null) {
            if (DebugFlags.enabled) {
                Log.d("Nxt", "Starting io manager ..");
            }
            IoManager newManager = new IoManager(this.port, this.readListener);
            this.ioManager = newManager;
            synchronized (newManager.readBufferLock) {
                newManager.readBuffer = ByteBuffer.allocate(this.readBufferSize);
            }
            IoManager manager = this.ioManager;
            synchronized (manager.writeBuffer) {
                manager.writeBuffer = ByteBuffer.allocate(this.writeBufferSize);
            }
            this.executor.submit(this.ioManager);
        }
    }

    public void stopIoManager() throws IOException {
        if (this.ioManager != null) {
            if (DebugFlags.enabled) {
                Log.d("Nxt", "Stopping io manager ..");
            }
            IoManager manager = this.ioManager;
            // Only a RUNNING manager is moved to STOPPING, and the check and change happen under
            // the manager's own monitor.
            synchronized (manager) {
                if (manager.getState() == IoManager.State.RUNNING) {
                    Log.i(IoManager.TAG, "Stop requested");
                    manager.state = IoManager.State.STOPPING;
                }
            }
            this.ioManager = null;
        }
        // Afterwards port is null, which is what isClosed reports.
        this.executor.shutdown();
        this.port.close();
        this.port = null;
    }

    public void setDtr(boolean value) throws IOException {
        this.port.setDTR(value);
    }

    public void setRts(boolean value) throws IOException {
        this.port.setRTS(value);
    }

    public void setEventName(String event) {
        this.eventName = event;
    }

    public void setMode(String type) {
        // Matching is by substring on the lowercased argument, hex first and then int, so "HEX"
        // and "hex8" both select hex. Anything else is text and the lowered string becomes the
        // charset name, with the exact word "text" mapped to US-ASCII; an unknown name fails only
        // when data is decoded. Call this before configureFraming, since markers are converted for
        // the current mode.
        String t = type.toLowerCase(Locale.ROOT);
        this.textMode = false;
        this.intMode = false;
        this.hexMode = false;
        if (t.indexOf("hex") > -1) {
            this.hexMode = true;
        } else if (t.indexOf("int") > -1) {
            this.intMode = true;
        } else {
            this.textMode = true;
            if ("text".equals(t)) {
                t = "US-ASCII";
            }
            this.charset = t;
        }
    }

    /**
     * In hex or int mode the content is a comma-separated list, such as "0A,FF" in hex or "10,255"
     * in int, and each value is cast down to one byte. charsetName only applies to text; when it is
     * null the platform default charset is used.
     */
    public void write(String content, String charsetName) throws UnsupportedEncodingException {
        byte[] result;
        if (this.hexMode || this.intMode) {
            // Integer.parseInt does not trim, so "0A, FF" throws NumberFormatException; a decimal
            // 256 keeps only its low byte and becomes 0.
            String[] arr = content.split(",");
            byte[] data = new byte[arr.length];
            int i = 0;
            while (i < arr.length) {
                data[i] = (byte) Integer.parseInt(arr[i], this.hexMode ? 16 : 10);
                i++;
            }
            IoManager manager = this.ioManager;
            synchronized (manager.writeBuffer) {
                // ByteBuffer.put throws BufferOverflowException when the data exceeds the space
                // left in the write buffer.
                manager.writeBuffer.put(data);
            }
            return;
        }
        if (charsetName == null) {
            // With no charset name the platform default charset is used.
            result = content.getBytes();
        } else {
            result = content.getBytes(charsetName);
        }
        IoManager manager = this.ioManager;
        synchronized (manager.writeBuffer) {
            manager.writeBuffer.put(result);
        }
    }

    /**
     * Markers must match the tokens processByte builds. Int mode turns a decimal argument into
     * "0x" plus lowercase hex, so "13" becomes "0xd". Hex mode compares against two uppercase
     * digits such as "0D". A parse failure is reported, and any setting already changed before it
     * stays changed.
     */
    public void configureFraming(String framingMode, String start, String end) {
        String eb;
        try {
            // Mode words match as substrings: "size" first, then anything containing "end", with
            // "start-end" also setting a start marker; any other word clears all framing.
            String t = framingMode.toLowerCase(Locale.ROOT);
            if (t.indexOf("size") > -1) {
                // The start argument is the packet size here; markers are left untouched, and a
                // non-null endMarker still wins in processByte.
                this.packetSize = Integer.parseInt(start);
            } else if (t.indexOf("end") > -1) {
                if (!this.textMode && !this.hexMode) {
                    eb = "0x" + Integer.toHexString(Integer.parseInt(start) & 255);
                } else {
                    eb = start;
                }
                this.endMarker = eb;
                // The start argument is first written to endMarker and the end argument to
                // startMarker, then the two are swapped, so startMarker ends with start and
                // endMarker with end. With "end" alone, start becomes the end marker and
                // startMarker keeps its old value.
                if (t.indexOf("start-end") > -1) {
                    if (!this.textMode && !this.hexMode) {
                        this.startMarker = "0x" + Integer.toHexString(Integer.parseInt(end) & 255);
                    } else {
                        this.startMarker = end;
                    }
                    String x = this.startMarker;
                    this.startMarker = this.endMarker;
                    this.endMarker = x;
                }
            } else {
                // packetSize 0 with no endMarker sends text-mode chunks back to whole-chunk
                // delivery in onData.
                this.packetSize = 0;
                this.endMarker = null;
                this.startMarker = null;
            }
        } catch (Exception ex) {
            // Failures are reported through the listener instead of being thrown.
            this.eventListener.OnError("ConfigureFraming failed: " + ex);
        }
    }

    public static void processByte(UsbSerialConnection self, byte b) {
        // A gap longer than timeoutMillis since the previous byte discards the unfinished frame:
        // with 500 ms, a byte arriving 600 ms after the last one starts afresh.
        if (self.timeoutMillis > 0 && System.currentTimeMillis() - self.lastReadTime > self.timeoutMillis) {
            self.pendingData = "";
        }
        self.lastReadTime = System.currentTimeMillis();

        String value;
        // Tokens per byte: hex gives two uppercase digits, so 13 becomes "0D"; text decodes the
        // single byte with charset; int gives "0x" plus lowercase hex, so 13 becomes "0xd".
        if (self.hexMode) {
            StringBuilder sb = new StringBuilder();
            value = sb.append(String.format("%02X", Integer.valueOf(b & 255))).toString();
        } else if (self.textMode) {
            value = new String(new byte[]{b}, Charset.forName(self.charset));
        } else {
            StringBuilder sb2 = new StringBuilder();
            value = sb2.append("0x").append(Integer.toHexString(b & 255)).toString();
        }

        String toEmit = null;

        // The start marker empties pendingData and the end marker emits it, possibly empty;
        // markers never appear in the output. In hex mode with start "02" and end "03", bytes 02
        // 41 42 03 emit "41,42".
        if (self.endMarker != null) {
            if (value.equals(self.startMarker)) {
                self.pendingData = "";
            } else if (value.equals(self.endMarker)) {
                toEmit = self.pendingData;
                self.pendingData = "";
            } else {
                if (!self.textMode && self.pendingData.length() > 0) {
                    self.pendingData += ",";
                }
                self.pendingData += value;
            }
        } else if (self.packetSize > 1) {
            if (!self.textMode && self.pendingData.length() > 0) {
                self.pendingData += ",";
            }
            self.pendingData += value;
            int expected;
            int have = self.pendingData.length();
            if (self.textMode) {
                expected = self.packetSize;
            } else if (self.hexMode) {
                // Hex length is n two-digit tokens plus n-1 commas: packetSize 3 gives 3*2+3-1 =
                // 8, the length of "0A,FF,10".
                expected = (self.hexMode ? (self.packetSize * 2) : (self.packetSize * 4)) + self.packetSize - 1;
            } else {
                // Int tokens are three or four characters wide, so count tokens instead.
                expected = self.packetSize;
                have = self.pendingData.split(",").length;
            }
            if (have >= expected) {
                toEmit = self.pendingData;
                self.pendingData = "";
            }
        } else {
            // Without framing each token is emitted on its own.
            toEmit = value;
        }

        // Frames are completed and pendingData cleared even when eventName is null; only the event
        // is skipped.
        if (toEmit != null && self.eventName != null) {
            String encoded = Base64.encodeToString(toEmit.getBytes(), Base64.NO_WRAP);
            self.eventListener.OnEvent(self.eventId, self.eventName,
                    StringUtils.join("atob(\\\"", encoded, "\\\")"));
        }
    }
}
