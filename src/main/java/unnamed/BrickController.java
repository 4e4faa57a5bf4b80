package unnamed;

import android.content.Context;
import android.util.Log;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;

import java.util.Locale;

/**
 * Drives a LEGO NXT brick with its direct and system commands over a Bluetooth link. Every
 * telegram starts with two bytes that sendMessage fills with the length of the rest (little
 * endian), then the command type (0x00 direct with reply, 0x80 direct without reply, 0x01 system
 * with reply) and the command byte. receiveMessage returns a reply with its two length bytes, so
 * reply[2] is 0x02, reply[3] the command and reply[4] the status (0 for success).
 * Motors are named by the letters A, B and C (ports 0 to 2); sensor ports are numbered 1 to 4.
 */
public class BrickController implements IBase
{
    public Context context;
    public IEvent events;
    public String deviceId;
    public String onConnectCallback;
    public volatile boolean connecting = false;
    public boolean inverted = false;
    public BluetoothLink bluetooth;

    /** The motor state that GETOUTPUTSTATE answers. */
    public static class OutputState
    {
        public int runState;
        public int rotationCount;
    }

    /** A file on the brick found by FINDFIRST or FINDNEXT; its handle continues the search. */
    public static class FileInfo implements IBase
    {
        public String id;
        public int handle;
        public String name;
        public int size;

        @Override
        public void SetId(String id)
        {
            this.id = id;
        }

        public int getHandle()
        {
            return handle;
        }

        public String getName()
        {
            return name;
        }

        public int getSize()
        {
            return size;
        }
    }

    public BrickController(Context context, IEvent events)
    {
        this.context = context;
        this.events = events;
        bluetooth = new BluetoothLink(context);
    }

    @Override
    public void SetId(String id)
    {
        deviceId = id;
    }

    public void disconnect()
    {
        bluetooth.disconnect();
    }

    public byte[] appendBytes(byte[] first, byte[] second)
    {
        byte[] joined = new byte[first.length + second.length];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    /** Writes the length of the telegram after its two length bytes into them, then sends it. */
    public void sendMessage(byte[] message)
    {
        int length = message.length - 2;
        message[0] = (byte) length;
        message[1] = (byte) (length >> 8);
        bluetooth.Send(message, true);
    }

    public byte[] receiveMessage()
    {
        byte[] header = new byte[2];
        bluetooth.Receive(header, 2);
        int length = (header[0] & 0xff) | ((header[1] & 0xff) << 8);
        byte[] reply = new byte[length + 2];
        reply[0] = header[0];
        reply[1] = header[1];
        byte[] body = new byte[length];
        bluetooth.Receive(body, length);
        System.arraycopy(body, 0, reply, 2, length);
        return reply;
    }

    // MOTORS

    public void setOutputState(int port, int power, int mode, int regulationMode, int turnRatio, int runState, int tachoLimit)
    {
        sendMessage(new byte[]{0, 0, (byte) 0x80, 0x04, (byte) port, (byte) power, (byte) mode,
                (byte) regulationMode, (byte) turnRatio, (byte) runState,
                (byte) tachoLimit, (byte) (tachoLimit >> 8), (byte) (tachoLimit >> 16), (byte) (tachoLimit >> 24)});
    }

    public OutputState getOutputState(int port)
    {
        sendMessage(new byte[]{0, 0, 0x00, 0x06, (byte) port});
        byte[] reply = receiveMessage();
        OutputState state = new OutputState();
        state.runState = reply[10] & 0xff;
        state.rotationCount = readInt(reply, 23);
        return state;
    }

    public void resetMotorPosition(int port)
    {
        sendMessage(new byte[]{0, 0, (byte) 0x80, 0x0A, (byte) port, 0});
    }

    /** Lets the named motors coast to a stop. */
    public void stop(String motors)
    {
        for (int port : motorPorts(motors))
            setOutputState(port, 0, 0x00, 0x00, 0, 0x00, 0);
    }

    /** Holds the named motors where they are. */
    public void brake(String motors)
    {
        for (int port : motorPorts(motors))
            setOutputState(port, 0, 0x07, 0x01, 0, 0x20, 0);
    }

    public static int[] motorPorts(String motors)
    {
        String upper = motors.toUpperCase(Locale.ROOT);
        int count = 0;
        int[] ports = new int[3];
        for (int port = 0; port < 3; port++)
        {
            if (upper.indexOf('A' + port) > -1) ports[count++] = port;
        }
        int[] result = new int[count];
        System.arraycopy(ports, 0, result, 0, count);
        return result;
    }

    // SOUND

    public void beep(int frequency, int durationMs)
    {
        sendMessage(new byte[]{0, 0, (byte) 0x80, 0x03, (byte) frequency, (byte) (frequency >> 8),
                (byte) durationMs, (byte) (durationMs >> 8)});
    }

    public void playSoundFile(String fileName, int loop)
    {
        byte[] header = {0, 0, (byte) 0x80, 0x02, (byte) (loop != 0 ? 1 : 0)};
        sendMessage(appendBytes(header, fileNameBytes(fileName)));
    }

    // SENSORS

    /** Turns the colour sensor's lamp red, green, blue or white (all three); anything else is off. */
    public void setLampColor(int port, String color)
    {
        String c = color.toLowerCase(Locale.ROOT);
        int type = c.contains("red") ? 0x0E : c.contains("green") ? 0x0F : c.contains("blue") ? 0x10
                : (c.contains("white") || c.contains("full")) ? 0x0D : 0x11;
        setInputMode(port, type, 0x00);
    }

    /** Sound level in percent, in dB, or with "dba" in the mode, in dBA. */
    public int readSoundSensor(int port, String mode)
    {
        setInputMode(port, mode.toLowerCase(Locale.ROOT).contains("dba") ? 0x08 : 0x07, 0x80);
        return getScaledValue(port);
    }

    /**
     * With a mode naming red, green or blue, the light level in percent under that lamp; otherwise
     * the colour number (1 black, 2 blue, 3 green, 4 yellow, 5 red, 6 white).
     */
    public int readColorSensor(int port, String mode)
    {
        String m = mode.toLowerCase(Locale.ROOT);
        if (m.contains("red")) setInputMode(port, 0x0E, 0x80);
        else if (m.contains("green")) setInputMode(port, 0x0F, 0x80);
        else if (m.contains("blue")) setInputMode(port, 0x10, 0x80);
        else setInputMode(port, 0x0D, 0x00);
        return getScaledValue(port);
    }

    /** Light level in percent; a non-zero active turns the sensor's own light on. */
    public int readLightSensor(int port, int active)
    {
        setInputMode(port, active != 0 ? 0x05 : 0x06, 0x80);
        return getScaledValue(port);
    }

    /** 1 while the touch sensor is pressed, else 0. */
    public int readTouchSensor(int port)
    {
        setInputMode(port, 0x01, 0x20);
        return getScaledValue(port);
    }

    /** Distance in centimetres from the ultrasonic sensor (an I2C sensor at address 0x02). */
    public int readDistanceSensor(int port)
    {
        setInputMode(port, 0x0B, 0x00);
        byte p = (byte) (port - 1);
        // Ask for one byte from the first measurement register.
        sendMessage(new byte[]{0, 0, 0x00, 0x0F, p, 2, 1, 0x02, 0x42});
        receiveMessage();
        for (int tries = 0; tries < 50; tries++)
        {
            sendMessage(new byte[]{0, 0, 0x00, 0x0E, p});
            byte[] status = receiveMessage();
            if (status[4] == 0 && status[5] > 0) break;
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        }
        sendMessage(new byte[]{0, 0, 0x00, 0x10, p});
        byte[] reply = receiveMessage();
        if (reply[4] != 0 || reply[5] < 1) return -1;
        return reply[6] & 0xff;
    }

    public void setInputMode(int port, int type, int mode)
    {
        sendMessage(new byte[]{0, 0, (byte) 0x80, 0x05, (byte) (port - 1), (byte) type, (byte) mode});
    }

    /** GETINPUTVALUES: the scaled value of the sensor on the port. */
    public int getScaledValue(int port)
    {
        sendMessage(new byte[]{0, 0, 0x00, 0x07, (byte) (port - 1)});
        byte[] reply = receiveMessage();
        if (DebugFlags.enabled) Log.d("Nxt", "Sensor status=" + reply[4] + " valid=" + reply[6]);
        return (short) ((reply[14] & 0xff) | ((reply[15] & 0xff) << 8));
    }

    // FILES

    /** The first file matching the pattern (such as "*.rxe"), or null when none does. */
    public Object findFirstFile(String pattern)
    {
        sendMessage(appendBytes(new byte[]{0, 0, 0x01, (byte) 0x86}, fileNameBytes(pattern)));
        return readFileInfo();
    }

    /** The next file of the search that the handle continues, or null after the last one. */
    public Object findNextFile(byte handle)
    {
        sendMessage(new byte[]{0, 0, 0x01, (byte) 0x87, handle});
        return readFileInfo();
    }

    public FileInfo readFileInfo()
    {
        byte[] reply = receiveMessage();
        if (reply[4] != 0) return null;
        FileInfo info = new FileInfo();
        info.handle = reply[5] & 0xff;
        int end = 6;
        while (end < 26 && reply[end] != 0) end++;
        info.name = new String(reply, 6, end - 6);
        info.size = readInt(reply, 26);
        return info;
    }

    /** A file name as the brick takes it: at most 19 characters and a terminating zero, 20 bytes. */
    public static byte[] fileNameBytes(String name)
    {
        byte[] bytes = new byte[20];
        byte[] text = name.getBytes();
        System.arraycopy(text, 0, bytes, 0, Math.min(text.length, 19));
        return bytes;
    }

    public static int readInt(byte[] data, int offset)
    {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8)
                | ((data[offset + 2] & 0xff) << 16) | ((data[offset + 3] & 0xff) << 24);
    }
}
