package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;
import android.util.Log;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Locale;

public class BluetoothLink2 implements IBase
{
    public String componentId; //component's globally defined id
    public IEvent listener; //where to send registered events

    public boolean running = false; //read thread running flag

    public String dataCallback;
    public String connectCallback;
    public String disconnectCallback;

    //BLUETOOTH-SPECIFIC DATA
    public static BluetoothAdapter adapter;
    public BluetoothLink connection;           //underlying bluetooth connection

    public static String foundCallback;
    public static String finishedCallback;

    public static String pairedCallback;
    public static boolean receiverRegistered;
    private static boolean discoveryRegistered;

    public static String unpairedCallback;
    public static String filterAddress;

    public static IEvent eventListener = null;
    /**
     * Discovery and bond events are all reported under this id, set by whichever instance last
     * called SetId.
     */
    public static String sharedId;          //id of the most recently named component

    public boolean isServerRunning()
    {
        return connection.socket != null;
    }

    public void setListening(boolean listening)
    {
        if (listening)
        {
            connection.mode = "BTS";
            connection.owner = this;
            connection.serverThread = connection.new ServerThread(false);
            connection.serverThread.start();
        }
        else
        {
            BluetoothLink.ServerThread serverThread = connection.serverThread;
            if (DebugFlags.enabled) Log.d("Nxt", "Cancel server thread");
            try
            {
                serverThread.cancelled = true;
                serverThread.serverSocket.close();
            }
            catch (IOException e)
            {
                Log.e("Nxt", "Close() of server failed", e);
            }
        }
    }

    public boolean isBluetoothEnabled()
    {
        try
        {
            return connection.bluetoothAdapter.isEnabled();
        }
        catch (Exception e)
        {
            StringUtils.reportError(e, new StringBuilder("IsEnabled failed: "), listener);
        }
        return false;
    }

    public void requestBluetoothEnable(Activity parentActivity)
    {
        parentActivity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
    }

    public BluetoothLink2(Context activity, IEvent proxy, String format)
    {
        listener = proxy;
        setFormat(format);
        connection = new BluetoothLink(activity);
    }

    //DISCOVERY
    public static void startDiscovery(Context activity, IEvent proxy, String address, String foundEvent, String finishedEvent)
    {
        if (DebugFlags.enabled) Log.d("Nxt", "Discovering...");
        // The filter and callbacks are static and read by the shared receiver, so the latest call
        // replaces those of any earlier scan.
        filterAddress = address;
        eventListener = proxy;
        foundCallback = foundEvent;
        finishedCallback = finishedEvent;

        //REGISTER RECEIVER THAT HANDLES DISCOVERIES
        if (adapter == null)
            adapter = BluetoothAdapter.getDefaultAdapter();

        if (!discoveryRegistered)
        {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            activity.registerReceiver(discoveryReceiver, filter);

            filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            activity.registerReceiver(discoveryReceiver, filter);
            discoveryRegistered = true;
        }

        //START DISCOVERY
        if (adapter.isDiscovering())
            adapter.cancelDiscovery();

        // A scan already in progress is cancelled first, so this call begins a new scan.
        adapter.startDiscovery();
    }

    //PAIRING
    public static void pairDevice(Context context, IEvent proxy, String address, String pairEvent)
    {
        // Callbacks and listener are static, so every instance shares them and the latest call
        // decides where later bond events go.
        pairedCallback = pairEvent;
        eventListener = proxy;

        if (adapter == null)
            adapter = BluetoothAdapter.getDefaultAdapter();

        BluetoothDevice pairDevice = adapter.getRemoteDevice(address);

        //register receiver for ACTION_BOND_STATE_CHANGED events
        if (!receiverRegistered)
        {
            // The bond receiver is registered once for all instances. Later calls only replace the
            // static callbacks.
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            context.registerReceiver(bondReceiver, filter);
            receiverRegistered = true;
        }

        try {
            // createBond is reached through reflection. Any failure is only logged, so no paired
            // event follows.
            Method m = pairDevice.getClass().getMethod("createBond", (Class[])null);
            m.invoke(pairDevice, (Object[])null);
        } catch (Exception e) {
            Log.e("Nxt", "Failed to pair:", e);
        }
    }

    public static void unpairDevice(Context context, IEvent proxy, String address, String unpairEvent)
    {

        unpairedCallback = unpairEvent;
        eventListener = proxy;

        if (adapter == null)
            adapter = BluetoothAdapter.getDefaultAdapter();

        BluetoothDevice pairDevice = adapter.getRemoteDevice(address);

        //register receiver for ACTION_BOND_STATE_CHANGED events
        if (!receiverRegistered)
        {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            context.registerReceiver(bondReceiver, filter);
            receiverRegistered = true;
        }

        try {
            // removeBond is reached through reflection. Any failure is only logged, so no unpaired
            // event follows.
            Method m = pairDevice.getClass()
                    .getMethod("removeBond", (Class[])null);
            m.invoke(pairDevice, (Object[])null);
        } catch (Exception e) {
            Log.e("Nxt", "Failed to unpair:", e);
        }
    }

    public String startMarker = null;
    public String endMarker = null;

    public boolean hexMode = false;
    public boolean textMode = true;

    public int packetSize = 0;
    public int headerLength = 0;
    public int remainingBytes = 0;
    public boolean littleEndian = false;

    public long timeoutMs = 0;
    public long lastActivity = 0;

    public volatile String pendingData = ""; /* if data is read in multiple parts, intermediate data is held by this string */
    public volatile String headerBuffer = ""; /* if data header is read in multiple parts, intermediate data is held by this string */

    public static final BroadcastReceiver discoveryReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                //GET DEVICE OBJECT FROM THE INTENT
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (DebugFlags.enabled) Log.d("Nxt", "Found: " + device.getName());

                //ONLY CALL PROVIDED CALLBACK IF MAC ADDRESS MATCHES (OR NO FILTER IS DEFINED)
                if ((filterAddress == null || device.getAddress().contains(filterAddress)) && foundCallback != null)
                {
                    //CHECK BONDING STATE
                    boolean bonded = (device.getBondState() == BluetoothDevice.BOND_BONDED);

                    //CALL CALLBACK FUNCTION WITH COMMA-SEPARATED LIST OF RELEVANT DATA
                    eventListener.OnEvent(sharedId, foundCallback, encodedString(device.getName()) + ",\\\"" + device.getAddress() + "\\\"," + bonded);
                }
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
                if (DebugFlags.enabled) Log.d("Nxt", "Finished discovery");
                if (finishedCallback != null)
                    eventListener.OnEvent(sharedId, finishedCallback, "");
            }
        }
    };

    // The BroadcastReceiver that reports devices becoming paired or unpaired
    public static final BroadcastReceiver bondReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                // Only BONDING to BONDED and BONDED to NONE raise events. Other transitions, such
                // as a pairing attempt that falls back to NONE, are ignored.
                if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING)
                {
                    if (DebugFlags.enabled) Log.d("Nxt", "Paired: " + pairedCallback);
                    if(pairedCallback == null) return;
                    eventListener.OnEvent(sharedId, pairedCallback, encodedString(device.getName()) + ",\\\"" + device.getAddress() + "\\\"");

                } else if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDED)
                {
                    if (DebugFlags.enabled) Log.d("Nxt", "Unpaired");
                    if(unpairedCallback== null) return;
                    eventListener.OnEvent(sharedId, unpairedCallback, encodedString(device.getName()) + ",\\\"" + device.getAddress() + "\\\"");
                }
            }
        }
    };

    @Override
    public void SetId(String id)
    {
        sharedId = id;
        componentId = id;
    }

    public void setConnectCallback(String eventname)
    {
        connectCallback = eventname;
    }

    public void setDisconnectCallback(String eventname)
    {
        disconnectCallback = eventname;
    }

    public void setDataCallback(String eventname)
    {
        dataCallback = eventname;
    }

    public void startReadThread()
    {
        running = true;

        // lastActivity starts now so the timeout check on the first byte measures from thread
        // start.
        lastActivity = System.currentTimeMillis();

        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    while (running)
                    {
                        //INTEGER THAT WILL RECEIVE THE OUTPUT FROM READ()
                        int initInt;
                        try
                        {
                            //WAIT FOR INPUT
                            initInt = connection.inputStream.read();
                        }
                        catch (IOException e)
                        {
                            Log.e("Nxt", "Read failed.", e);
                            connection.disconnect();
                            // The exception is rethrown so the outer handler reports the
                            // disconnect through disconnectCallback.
                            throw e;
                        }

                        //CONVERT INT TO BYTE
                        byte b = (byte) initInt;

                        handleIncomingByte(BluetoothLink2.this, b);
                    }
                    if (DebugFlags.enabled) Log.d("Nxt", "BTS: Exiting read thread");
                }
                //ON A SOCKET ERROR, REPORT THE DISCONNECTION
                catch (Exception e)
                {
                    if (e instanceof IOException)
                    {
                        Log.e("Nxt", "Socket closed!", e);
                        if (disconnectCallback != null)
                            listener.OnEvent(componentId, disconnectCallback, encodedString(connection.deviceName) + ",\\\"" + connection.deviceAddress + "\\\"");
                    }
                    else
                    {
                        Log.e("Nxt", "AutoReceive failed!", e);
                    }
                }
            }
        }).start();
    }

    public static void handleIncomingByte(BluetoothLink2 bt, byte b)
    {
        String data;
        //discard partial packets after a quiet period longer than the timeout
        if (bt.timeoutMs > 0 && System.currentTimeMillis() - bt.lastActivity > bt.timeoutMs)
        {
            bt.resetBuffers();
        }
        bt.lastActivity = System.currentTimeMillis();

        if (bt.hexMode)
            //convert byte to hex string
            data = String.format("%02X", b & 0xFF);
        else if (bt.textMode)
            data = Character.toString((char) (b & 0xFF));
        else //INT MODE
            data = "0x" + Integer.toHexString(b & 0xFF);

        // Framing modes are checked in a fixed order: end marker first, then packetSize above 1,
        // then headerLength above 1. With none of them set, each byte goes to the callback on its
        // own.
        if (bt.endMarker != null)
        {
            // Markers are compared with the formatted value of one byte. In hex mode a marker must
            // be two upper-case digits such as "0A". In int mode it is stored as "0x" plus
            // lower-case hex, so "10" becomes "0xa". In text mode it is a single character. A
            // start marker discards whatever was pending.
            if (data.equals(bt.startMarker))
            {
                bt.pendingData = "";
                //don't pass marker to callback
                data = null;
            }
            else if (data.equals(bt.endMarker))
            {
                data = bt.pendingData;
                bt.pendingData = "";
            }
            else
            {
                //for int/hex mode, separate numbers by comma
                if (!bt.textMode && bt.pendingData.length() > 0)
                    bt.pendingData += ",";
                //append latest number
                bt.pendingData += data;
                //don't pass data to callback 'til packet is complete
                data = null;
            }
        }
        //FIXED-WIDTH PACKETS
        else if (bt.packetSize > 1)
        {
            //for int/hex mode, separate numbers by comma
            if (!bt.textMode && bt.pendingData.length() > 0)
                bt.pendingData += ",";
            //append latest number
            bt.pendingData += data;

            // The threshold counts characters of pendingData, not bytes. Text mode uses one per
            // byte. Hex mode uses two per byte plus a comma between values, so packetSize 4 gives
            // 4*2+3 = 11 for "01,02,03,04". Int mode counts comma-separated values, since values
            // such as "0x5" and "0xff" differ in width.
            int packetLength = bt.packetSize;
            if (!bt.textMode)
            {
                if (bt.hexMode)
                    packetLength *= 2;
                else
                    packetLength *= 4;
                //add comma separators
                packetLength += (bt.packetSize - 1);
            }

            //once packet is complete, send data to callback
            if (bt.textMode || bt.hexMode ? bt.pendingData.length() >= packetLength : bt.pendingData.split(",").length >= bt.packetSize)
            {
                data = bt.pendingData;
                //reset pending data
                bt.pendingData = "";
            }
            else
            {
                //don't pass data to callback until packet is complete
                data = null;
            }
        }
        //VARIABLE-WIDTH PACKETS
        else if (bt.headerLength > 1)
        {
            //for int/hex mode, separate numbers by comma
            if (!bt.textMode && bt.pendingData.length() > 0)
                bt.pendingData += ",";

            //append latest number
            bt.pendingData += data;
            // headerBuffer collects the header and then the body without commas, as two hex digits
            // per byte in hex and int mode, so its length alone tracks progress. pendingData gets
            // the formatted values with commas and still holds the header when the packet is delivered.
            bt.headerBuffer += bt.textMode || bt.hexMode ? data : String.format("%02X", b & 0xFF);

            //if header is complete
            if (bt.headerBuffer.length() == bt.headerLength)
            {
                // headerLength is in characters, two per header byte as set in configure. Only a
                // 2-byte header is swapped: hex "3412" becomes "1234", which parses to 0x1234 =
                // 4660 and sets remainingBytes to 9320 characters. A 2-byte header "0003" gives 3,
                // so the packet completes when headerBuffer reaches 4 + 6 = 10 characters, three
                // bytes later.
                if (bt.littleEndian && bt.headerLength == 4)
                    bt.headerBuffer = bt.headerBuffer.substring(2, 4) + bt.headerBuffer.substring(0, 2);

                //convert header to int, set total length of data
                bt.remainingBytes = Integer.parseInt(bt.headerBuffer, bt.textMode ? 10 : 16) * 2;
                if (DebugFlags.enabled) Log.d("Nxt", "dataCount:"+bt.remainingBytes);

                //don't send header to clients
                data = null;
                //a header announcing no payload completes the packet at once
                if (bt.remainingBytes == 0)
                {
                    data = bt.pendingData;
                    bt.headerBuffer = "";
                    bt.pendingData = "";
                }
            }
            else if (bt.headerBuffer.length() == bt.headerLength + bt.remainingBytes)
            {
                //once data is complete, send it to callback
                data = bt.pendingData;

                //reset all counters and flags
                bt.headerBuffer = "";
                bt.pendingData = "";
                bt.remainingBytes = 0;
            }
            else
            {
                //don't pass data to callback until packet is complete
                data = null;
            }
        }
        //SEND BYTES ASAP
        if (data != null && bt.dataCallback != null)
        {
            // Payloads are Base64-encoded and wrapped in an atob call, so quotes or backslashes in
            // the data cannot break the escaped string handed to the listener.
            String data64 = Base64.encodeToString(data.getBytes(Charset.forName("ISO-8859-1")), Base64.NO_WRAP);
            bt.listener.OnEvent(bt.componentId, bt.dataCallback, "atob(\\\"" + data64 + "\\\")");
        }
    }

    private static String encodedString(Object value)
    {
        String data64 = Base64.encodeToString(String.valueOf(value).getBytes(), Base64.NO_WRAP);
        return "atob(\\\"" + data64 + "\\\")";
    }

    public void resetBuffers()
    {
        headerBuffer = "";
        pendingData = "";
        remainingBytes = 0;
    }

    public boolean connect(final String address, final int uuid)
    {
        new Thread(new Runnable()
        {
            public void run()
            {


                try
                {
                    if (DebugFlags.enabled) Log.d("Nxt", "Connecting bluetooth...");
                    boolean connected = connection.connect(address, uuid);
                    if (!connected && DebugFlags.enabled) Log.d("Nxt", "Connect failed");
                    // connect itself returns true at once. The real outcome arrives here as the
                    // first argument of connectCallback.
                    if (connectCallback != null) listener.OnEvent(componentId, connectCallback, connected + ",_map[\\\"" + componentId + "\\\"]");

                    if (connected)
                    {
                        if (DebugFlags.enabled) Log.d("Nxt", "Starting auto-receive thread");
                        //init buffers
                        resetBuffers();
                        //start read thread
                        startReadThread();
                    }
                }
                catch (Exception e)
                {
                    StringUtils.reportError(e, new StringBuilder("Connect failed: "), listener);
                    if (connectCallback != null)
                        BluetoothLink2.this.listener.OnEvent(componentId, connectCallback, "false,_map[\\\"" + componentId + "\\\"]");
                }
            }
        }).start();
        return true;
    }

    public void disconnect()
    {
        try
        {
            if (DebugFlags.enabled) Log.d("Nxt", "Disconnecting bluetooth");
            // running is cleared before the link is closed, and the read loop checks it only after
            // its current read returns.
            running = false;
            connection.disconnect();
        }
        catch (Exception e)
        {
            Log.e("Nxt", "Disconnect failed!", e);
        }
    }

    public boolean isPaired(String address)
    {
        try
        {
            return connection.isPaired(address);
        }
        catch (Exception e)
        {
            StringUtils.reportError(e, new StringBuilder("IsPaired failed: "), listener);
        }
        return false;
    }

    public void setFormat(String mode)
    {
        String modeLower = mode.toLowerCase(Locale.ROOT);
        textMode = false;
        hexMode = false;
        // "hex" is tested before "int", so a mode naming both selects hex. Anything else,
        // including an empty string, selects text.
        if (modeLower.indexOf("hex") > -1)
        {
            //HEX MODE
            hexMode = true;
        }
        else if (modeLower.indexOf("int") > -1)
        {
            //INT MODE
        }
        else
        {
            //TEXT MODE
            textMode = true;
        }
    }

    /* toggles between custom packet parsing (e.g. fixed or variable-size packets, or byte marker) or default behaviour - 1 packet per byte */
    public void configure(String property, String value, String value2)
    {
        try
        {
            String propLower = property.toLowerCase(Locale.ROOT);
            // Partial data built under the old framing is dropped before the new settings apply.
            resetBuffers();
            // Property names match by substring and in this order, so "start-end" reaches the
            // end-marker branch. Setting one framing leaves the others as they were, and because
            // markers are checked first, an end marker keeps priority until an unmatched name
            // clears everything.
            if (propLower.indexOf("size") > -1)
            {
                packetSize = Integer.parseInt(value);
            }
            else if (propLower.indexOf("head") > -1)
            {
                //two hex values per byte, so multiply by 2
                headerLength = 2 * Integer.parseInt(value);
                littleEndian = value2.equals("LE");
            }
            else if (propLower.indexOf("end") > -1)
            {
                //if binary mode requested, marker must be transmitted as binary values
                //otherwise it's checked against the ASCII representation of each incoming byte
                if (textMode || hexMode)
                    endMarker = value;
                else
                    endMarker = "0x" + Integer.toHexString(Integer.parseInt(value) & 0xFF);
                if (propLower.indexOf("start-end") > -1)
                {
                    if (textMode || hexMode)
                        startMarker = value2;
                    else
                        startMarker = "0x" + Integer.toHexString(Integer.parseInt(value2) & 0xFF);

                    //swap start/end so end becomes start, start becomes end
                    String tempStr = startMarker;
                    startMarker = endMarker;
                    endMarker = tempStr;
                }
            }
            else
            {
                // Clearing all framing returns to one callback per byte.
                headerLength = 0;
                packetSize = 0;
                startMarker = null;
                endMarker = null;
            }
        }
        catch (Exception e)
        {
            StringUtils.reportError(e, new StringBuilder("Configure failed: "), listener);
        }
    }

    public void setTimeout(long ms)
    {
        timeoutMs = ms;
    }

    public void write(String data)
    {
        try
        {
            if (textMode)
            {
                connection.write(data.getBytes(), true);
            }
            else
            {
                //convert each comma-separated string to int, then convert to byte and add to array
                String[] intStrArray = data.split(",");
                byte[] byteArray = new byte[intStrArray.length];

                for (int x = 0; x < intStrArray.length; x++)
                {
                    // Each value is parsed in base 16 in hex mode, otherwise in base 10, and the
                    // cast to byte keeps the low 8 bits, so "300" becomes 44. The whole array is
                    // built before writing, so one unparsable value means nothing is sent.
                    byteArray[x] = (byte) Integer.parseInt(intStrArray[x], hexMode ? 16 : 10);
                }

                connection.write(byteArray, true);
            }
        }
        catch (Exception e)
        {
            Log.e("Nxt", "Write failed!", e);
        }
    }
}
