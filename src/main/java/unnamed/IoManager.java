package unnamed;

import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Runs a USB serial port on its own thread: each step reads what arrives into readBuffer and hands
 * it to the listener, then writes out what was queued in writeBuffer. A read waits timeoutMillis,
 * or 200 ms when that is 0, so queued writes go out even while the port is silent. Setting state
 * to STOPPING ends the loop.
 */
public class IoManager implements Runnable {
    public static final String TAG = "IoManager";
    public static final int BUFSIZ = 4096;
    public static final int DEFAULT_READ_WAIT = 200;

    public interface DataListener {
        void onData(byte[] data);
    }

    public enum State {
        STOPPED,
        RUNNING,
        STOPPING
    }

    public final UsbSerialPort port;
    public final DataListener listener;
    public final Object readBufferLock = new Object();
    public ByteBuffer readBuffer = ByteBuffer.allocate(BUFSIZ);
    /** Writers lock the buffer object itself, which may be replaced; the loop locks the one it reads. */
    public volatile ByteBuffer writeBuffer = ByteBuffer.allocate(BUFSIZ);
    public volatile int timeoutMillis = 0;
    public State state = State.STOPPED;

    public IoManager(UsbSerialPort port, DataListener listener) {
        this.port = port;
        this.listener = listener;
    }

    public synchronized State getState() {
        return state;
    }

    @Override
    public void run() {
        synchronized (this) {
            if (state != State.STOPPED) throw new IllegalStateException("Already running");
            state = State.RUNNING;
        }
        Log.i(TAG, "Running ...");
        try {
            while (getState() == State.RUNNING) {
                step();
            }
            Log.i(TAG, "Stopping mState=" + getState());
        } catch (Exception e) {
            Log.w(TAG, "Run ending due to exception: " + e.getMessage(), e);
        } finally {
            synchronized (this) {
                state = State.STOPPED;
            }
        }
    }

    public void step() throws IOException {
        int wait = timeoutMillis > 0 ? timeoutMillis : DEFAULT_READ_WAIT;
        byte[] received = null;
        synchronized (readBufferLock) {
            byte[] buffer = readBuffer.array();
            int len = port.read(buffer, wait);
            if (len > 0) {
                received = new byte[len];
                System.arraycopy(buffer, 0, received, 0, len);
            }
        }
        if (received != null && listener != null) listener.onData(received);

        byte[] outgoing = null;
        ByteBuffer buffer = writeBuffer;
        synchronized (buffer) {
            int len = buffer.position();
            if (len > 0) {
                outgoing = new byte[len];
                buffer.rewind();
                buffer.get(outgoing, 0, len);
                buffer.clear();
            }
        }
        if (outgoing != null) port.write(outgoing, wait);
    }
}
