package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanrino.ioioscript.INetComms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

/**
 * A serial link over a Bluetooth RFCOMM socket. It connects to a device by address, or, through
 * ServerThread, waits for a device to connect to it. The int given to connect picks the service
 * UUID as a 16-bit short UUID on the Bluetooth base UUID; 0 means the serial port profile (0x1101).
 */
public class BluetoothLink implements INetComms
{
    public static final String SERVICE_NAME = "BluetoothLink";

    public Context context;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothSocket socket;
    public InputStream inputStream;
    public OutputStream outputStream;
    public String deviceName;
    public String deviceAddress;
    /** "BTS" while a BluetoothLink2 listens for incoming connections. */
    public String mode = "BT";
    /** The component told when a device connects to the server thread. */
    public BluetoothLink2 owner;
    public ServerThread serverThread;
    /** Receive timeout in seconds; 0 waits without limit. */
    public float timeout = 0;

    public BluetoothLink(Context context)
    {
        this.context = context;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public static UUID serviceUuid(int uuid)
    {
        int shortUuid = (uuid == 0) ? 0x1101 : uuid;
        return UUID.fromString(String.format(Locale.ROOT, "%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    /**
     * Connects to the device with the given address. Returns false when the socket cannot
     * connect; the previous connection is closed first.
     */
    public boolean connect(String address, int uuid) throws IOException
    {
        disconnect();
        if (bluetoothAdapter.isDiscovering())
            bluetoothAdapter.cancelDiscovery();

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address.toUpperCase(Locale.ROOT));
        BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(serviceUuid(uuid));
        try
        {
            newSocket.connect();
        }
        catch (IOException e)
        {
            Log.e("Nxt", "Bluetooth connect failed", e);
            try { newSocket.close(); } catch (IOException e2) { }
            return false;
        }
        attach(newSocket, device);
        return true;
    }

    /** Takes over a socket connected to the device, and its streams. */
    public synchronized void attach(BluetoothSocket connected, BluetoothDevice device) throws IOException
    {
        deviceName = device.getName();
        deviceAddress = device.getAddress();
        inputStream = connected.getInputStream();
        outputStream = connected.getOutputStream();
        socket = connected;
        if (DebugFlags.enabled) Log.d("Nxt", "Bluetooth connected to " + deviceAddress);
    }

    public synchronized void disconnect()
    {
        try
        {
            if (socket != null) socket.close();
        }
        catch (IOException e)
        {
            Log.e("Nxt", "Bluetooth close failed", e);
        }
        socket = null;
        inputStream = null;
        outputStream = null;
    }

    /** True when the device with this address is bonded with this one. */
    public boolean isPaired(String address)
    {
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices())
        {
            if (device.getAddress().equalsIgnoreCase(address)) return true;
        }
        return false;
    }

    public void write(byte[] data, boolean flush) throws IOException
    {
        OutputStream out = outputStream;
        if (out == null) throw new IOException("Not connected");
        out.write(data);
        if (flush) out.flush();
    }

    /**
     * Waits until a byte can be read, up to the timeout; a closed link or an elapsed timeout
     * throws.
     */
    public InputStream waitForData() throws IOException
    {
        InputStream in = inputStream;
        if (in == null) throw new IOException("Not connected");
        if (timeout <= 0) return in;
        long end = System.currentTimeMillis() + (long) (timeout * 1000);
        while (in.available() <= 0)
        {
            if (System.currentTimeMillis() > end) throw new IOException("Receive timed out");
            if (inputStream != in) throw new IOException("Disconnected");
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new IOException(e); }
        }
        return in;
    }

    // INetComms

    @Override
    public boolean Open(String address, int port)
    {
        try
        {
            return connect(address, port);
        }
        catch (Exception e)
        {
            Log.e("Nxt", "Open bluetooth failed!", e);
            return false;
        }
    }

    @Override
    public void Close()
    {
        disconnect();
    }

    @Override
    public boolean IsConnected()
    {
        BluetoothSocket s = socket;
        return s != null && s.isConnected();
    }

    @Override
    public boolean IsEnabled()
    {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    @Override
    public boolean IsFound(String id)
    {
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices())
        {
            if (device.getAddress().equalsIgnoreCase(id) || id.equals(device.getName())) return true;
        }
        return false;
    }

    @Override
    public void RequestEnable()
    {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        if (context instanceof Activity)
            ((Activity) context).startActivityForResult(intent, 0);
        else
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public void Send(byte[] data, boolean flush)
    {
        try
        {
            write(data, flush);
        }
        catch (Exception e)
        {
            Log.e("Nxt", "Send failed.", e);
            disconnect();
            throw new RuntimeException(e);
        }
    }

    @Override
    public int Receive(byte[] data)
    {
        try
        {
            return waitForData().read(data);
        }
        catch (Exception e)
        {
            Log.e("Nxt", "Receive failed.", e);
            disconnect();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void Receive(byte[] data, int bytesToRead)
    {
        try
        {
            int offset = 0;
            while (bytesToRead > 0)
            {
                int n = waitForData().read(data, offset, bytesToRead);
                if (n < 0) throw new IOException("EOS");
                offset += n;
                bytesToRead -= n;
            }
        }
        catch (Exception e)
        {
            Log.e("Nxt", "Receive failed.", e);
            disconnect();
            throw new RuntimeException(e);
        }
    }

    @Override
    public float GetTimeout()
    {
        return timeout;
    }

    @Override
    public void SetTimeout(float seconds)
    {
        timeout = seconds;
    }

    /**
     * Listens on an RFCOMM server socket (secure or not) for devices connecting to this one.
     * Each device that connects while no other is connected becomes the link's connection, and
     * the owner reports it and starts reading, as after its own connect. Setting cancelled and
     * closing serverSocket ends the thread.
     */
    public class ServerThread extends Thread
    {
        public volatile boolean cancelled = false;
        public BluetoothServerSocket serverSocket;

        public ServerThread(boolean secure)
        {
            try
            {
                if (secure)
                    serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, serviceUuid(0));
                else
                    serverSocket = bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(SERVICE_NAME, serviceUuid(0));
            }
            catch (IOException e)
            {
                Log.e("Nxt", "Listen failed", e);
            }
        }

        @Override
        public void run()
        {
            if (serverSocket == null) return;
            while (!cancelled)
            {
                BluetoothSocket accepted;
                try
                {
                    accepted = serverSocket.accept();
                }
                catch (IOException e)
                {
                    if (!cancelled) Log.e("Nxt", "Accept failed", e);
                    break;
                }
                if (accepted == null) continue;
                try
                {
                    if (socket != null)
                    {
                        // Busy: one device at a time.
                        accepted.close();
                        continue;
                    }
                    attach(accepted, accepted.getRemoteDevice());
                    BluetoothLink2 link = owner;
                    if (link != null)
                    {
                        if (link.connectCallback != null)
                            link.listener.OnEvent(link.componentId, link.connectCallback, "true,_map[\\\"" + link.componentId + "\\\"]");
                        link.resetBuffers();
                        link.startReadThread();
                    }
                }
                catch (IOException e)
                {
                    Log.e("Nxt", "Accepted connection failed", e);
                }
            }
            if (DebugFlags.enabled) Log.d("Nxt", "BTS: Exiting server thread");
        }
    }
}
