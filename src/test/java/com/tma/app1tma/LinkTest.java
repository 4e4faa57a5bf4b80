/*
 * Tests each link by playing the far side itself, using real loopback sockets or the Robolectric
 * shadows of BluetoothSocket and the USB connection. Each test creates the link with app.app and
 * drives it with app.call commands. What the link writes is pulled from the peer or the shadow's
 * sink with read, which fails after five seconds. What the link reports to the page is matched in
 * the recorded script calls through App.sent, count and waitFor. Byte frames are built with bytes,
 * which keeps the low eight bits of each int.
 */
package com.tma.app1tma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import com.lanrino.ioioscript.ChromeClient;
import com.lanrino.ioioscript.DeviceListActivity;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import unnamed.BluetoothLink2;
import unnamed.BrickController;
import unnamed.UsbSerialConnection;

/** TCP/UDP client, Bluetooth serial, the NXT brick and USB serial from script commands. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
	/**
	 * Every socket binds to the loopback address, so traffic stays on the host.
	 */
	static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
	/**
	 * These are fixed Bluetooth addresses for the shadow devices; NXT also serves as the second,
	 * named device in the discovery test.
	 */
	static final String PEER = "00:11:22:33:44:55";
	static final String NXT = "00:16:53:00:00:01";

	@Test
	public void tcpClientExchangesLineAndUdpDatagramComesBack() throws Exception {
		App app = App.start();
		// Port 0 picks a free port, and a backlog of 1 is enough for the single client.
		try (ServerSocket server = new ServerSocket(0, 1, LOCAL)) {
			String net = app.app("CreateNetClient", "TCP,Raw");
			app.call(net, "Net.SetConnectEvent\fOnConnect");
			app.call(net, "Net.ConnectAsync\f127.0.0.1\f" + server.getLocalPort());
			// accept blocks until the connection made by ConnectAsync arrives, so OnConnect(true)
			// is checked only once the socket exists.
			Socket peer = server.accept();
			App.sent("OnConnect(true)");
			// The \n ends the line that readLine waits for on the peer side.
			app.call(net, "Net.SendText\fping\n\fUTF-8");
			assertEquals("ping", new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine());
			peer.getOutputStream().write("pong\n".getBytes());
			// In Raw mode the text comes back exactly as sent, trailing newline included.
			assertEquals("pong\n", app.call(net, "Net.ReceiveText\fUTF-8"));
			app.call(net, "Net.Disconnect");
		}
		// A host ending in .255 is a broadcast: without SO_BROADCAST the send would be refused.
		try (DatagramSocket peer = new DatagramSocket(0); DatagramSocket probe = new DatagramSocket(0, LOCAL)) {
			// The probe only finds a free UDP port and then closes, so the app can bind
			// AutoReceiveDatagram to that port.
			int back = probe.getLocalPort();
			probe.close();
			String udp = app.app("CreateNetClient", "UDP");
			app.call(udp, "Net.SetReceiveEvent\fOnDatagram");
			app.call(udp, "Net.AutoReceiveDatagram\fUTF-8\f" + back + "\f1k");
			app.call(udp, "Net.SendDatagram\fhello\fUTF-8\f127.255.255.255\f" + peer.getLocalPort() + "\f1k");
			DatagramPacket got = new DatagramPacket(new byte[64], 64);
			peer.setSoTimeout(5000);
			peer.receive(got);
			assertEquals("hello", new String(got.getData(), 0, got.getLength()));
			byte[] reply = "olleh".getBytes();
			// The reply is resent on every poll because a datagram sent before the app's receiver
			// is bound is lost.
			waitFor(() -> {
				try { peer.send(new DatagramPacket(reply, reply.length, LOCAL, back)); } catch (Exception e) { }
				// The received text reaches the script base64-encoded inside atob, together with
				// the sender's address.
				return ScriptCalls.joined().contains("OnDatagram(atob(\\\"" + App.b64("olleh") + "\\\"),\\\"127.0.0.1\\\")");
			}, "datagram event");
			app.call(udp, "Net.Disconnect");
		}
	}

	@Test
	public void tcpLengthPrefixBytesFilesAndFraming() throws Exception {
		App app = App.start();
		try (ServerSocket server = new ServerSocket(0, 1, LOCAL)) {
			String net = app.app("CreateNetClient", "TCP");
			app.call(net, "Net.SetConnectEvent\fOnConnect");
			app.call(net, "Net.ConnectAsync\f127.0.0.1\f" + server.getLocalPort());
			Socket peer = server.accept();
			App.sent("OnConnect(true)");
			InputStream in = peer.getInputStream();
			// Without "raw" a message goes out after its length, 4 bytes little-endian.
			app.call(net, "Net.SendData\fhi\fUTF-8");
			// Worked example: "hi" is 2 bytes, so the frame is 02 00 00 00 followed by 'h' 'i', 6
			// bytes in all.
			assertArrayEquals(bytes(2, 0, 0, 0, 'h', 'i'), read(in, 6));
			app.call(net, "Net.SendBytes\f10,255\fint");
			app.call(net, "Net.SendBytes\f0a,ff\fhex");
			// The int form 10,255 and the hex form 0a,ff give the same bytes. Reading exactly 4
			// also shows that SendBytes adds no length prefix.
			assertArrayEquals(bytes(10, 255, 10, 255), read(in, 4));
			peer.getOutputStream().write(bytes(1, 0xfe));
			// Received bytes come back as uppercase hex joined by commas, quoted as a JSON string.
			assertEquals("\"01,FE\"", app.call(net, "Net.ReceiveBytes\fhex"));
			// A file comes after its length; the bridge waits for all of it.
			File file = new File(app.activity.getFilesDir(), "got.txt");
			peer.getOutputStream().write(bytes(3, 0, 0, 0, 'a', 'b', 'c'));
			// The result is the length 3, read little-endian from 03 00 00 00.
			assertEquals("3", app.call(net, "Net.ReceiveFileWait\f" + file + "\ftrue"));
			assertEquals("abc", new String(java.nio.file.Files.readAllBytes(file.toPath())));
			// Framing "start-end": the first mark opens a message, the second closes it.
			app.call(net, "Net.SetReceiveEvent\fOnData");
			app.call(net, "Net.SetFraming\fstart-end\f<\f>");
			app.call(net, "Net.AutoReceive\f127.0.0.1\f" + server.getLocalPort() + "\fUTF-8");
			// The stray x and y outside the marks are dropped, and each <...> pair gives one event
			// without its marks. count then rules out any extra event.
			peer.getOutputStream().write("x<ab>y<cd>".getBytes());
			App.sent("OnData(atob(\\\"" + App.b64("ab") + "\\\"))");
			App.sent("OnData(atob(\\\"" + App.b64("cd") + "\\\"))");
			assertEquals(2, count("OnData("));
			app.call(net, "Net.Disconnect");
		}
	}

	// Int mode, fixed size 2: a value below 0x10 ("0x1") is shorter than "0xff", and each message still holds two bytes.
	@Test
	public void tcpIntModeFixedSizeFramingCountsBytes() throws Exception {
		App app = App.start();
		try (ServerSocket server = new ServerSocket(0, 1, LOCAL)) {
			String net = app.app("CreateNetClient", "TCP");
			app.call(net, "Net.SetConnectEvent\fOnConnect");
			app.call(net, "Net.ConnectAsync\f127.0.0.1\f" + server.getLocalPort());
			Socket peer = server.accept();
			App.sent("OnConnect(true)");
			app.call(net, "Net.SetReceiveEvent\fOnData");
			app.call(net, "Net.SetDataMode\fint");
			app.call(net, "Net.SetFraming\fsize\f2\f");
			app.call(net, "Net.AutoReceive\f127.0.0.1\f" + server.getLocalPort() + "\fUTF-8");
			// Four bytes split by size 2 give two events, 01 02 and 03 FF. The values are written
			// with 0x, in lowercase and without padding, so 1 becomes 0x1.
			peer.getOutputStream().write(bytes(1, 2, 3, 255));
			App.sent("OnData(atob(\\\"" + App.b64("0x1,0x2") + "\\\"))");
			App.sent("OnData(atob(\\\"" + App.b64("0x3,0xff") + "\\\"))");
			app.call(net, "Net.Disconnect");
		}
	}

	@Test
	public void tcpRefusedConnectionAndReceiveTimeout() throws Exception {
		App app = App.start();
		int closedPort;
		// The probe is closed when the try block ends, so a connection to its port is refused.
		try (ServerSocket probe = new ServerSocket(0, 1, LOCAL)) { closedPort = probe.getLocalPort(); }
		String net = app.app("CreateNetClient", "TCP,Raw");
		app.call(net, "Net.SetConnectEvent\fOnConnect");
		app.call(net, "Net.ConnectAsync\f127.0.0.1\f" + closedPort);
		App.sent("OnConnect(false)");
		try (ServerSocket server = new ServerSocket(0, 1, LOCAL)) {
			app.call(net, "Net.ConnectAsync\f127.0.0.1\f" + server.getLocalPort());
			server.accept();
			App.sent("OnConnect(true)");
			app.call(net, "Net.SetTimeout\f0.2");
			long start = System.currentTimeMillis();
			// With a 0.2 timeout and no data sent, the receive must give up, returning "", well
			// inside 2.5 s.
			assertEquals("", app.call(net, "Net.ReceiveText\fUTF-8"));
			assertTrue(System.currentTimeMillis() - start < 2500);
			// A failed receive closes the link.
			assertEquals("false", app.call(net, "Net.IsConnected"));
		}
	}

	@Test
	public void bluetoothLinkConnectsSendsAndReceivesWithEvents() throws Exception {
		App app = App.start();
		String bt = app.app("CreateBluetoothLink", "text");
		app.call(bt, "Bts.SetConnectCallback\fOnConnect");
		app.call(bt, "Bts.SetDataCallback\fOnData");
		app.call(bt, "Bts.SetDisconnectCallback\fOnGone");
		app.call(bt, "Bts.Connect\f" + PEER + "\f0");
		App.sent("_Call('" + bt + "',OnConnect,[true,_map[\\\"" + bt + "\\\"]])");
		// The link's socket is the shadow's: its output sink and input feeder stand in for the
		// peer.
		BluetoothSocket socket = ((BluetoothLink2) ChromeClient.deviceMap.get(bt).data).connection.socket;
		app.call(bt, "Bts.Write\fhello");
		assertEquals("hello", new String(read(shadowOf(socket).getOutputStreamSink(), 5)));
		// The peer answers and goes away: one event per byte, then the disconnect event (the shadow device has no name).
		Thread peer = new Thread(() -> {
			try { shadowOf(socket).getInputStreamFeeder().write("ok".getBytes()); } catch (Exception e) { }
		});
		peer.start();
		peer.join();
		// Each byte of "ok" is its own event, and the disconnect event's name argument is the
		// base64 of the text "null".
		App.sent("OnData,[atob(\\\"" + App.b64("o") + "\\\")]");
		App.sent("OnData,[atob(\\\"" + App.b64("k") + "\\\")]");
		App.sent("OnGone,[atob(\\\"" + App.b64("null") + "\\\"),\\\"" + PEER + "\\\"]");
	}

	@Test
	public void discoveryPairingAndDeviceListReportToTheScript() throws Exception {
		App app = App.start();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice robot = adapter.getRemoteDevice(PEER), phone = adapter.getRemoteDevice(NXT);
		shadowOf(robot).setName("Robot");
		shadowOf(phone).setName("Phone");
		app.app("DiscoverBtDevices", "", "OnFound", "OnDone");
		// A FOUND broadcast followed by DISCOVERY_FINISHED plays out a scan; OnDone gets an empty
		// argument list.
		app.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, robot));
		app.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		App.sent("OnFound,[atob(\\\"" + App.b64("Robot") + "\\\"),\\\"" + PEER + "\\\",false]");
		App.sent("OnDone,[]");
		// Only BONDING to BONDED reports a pairing; a pairing that fails reports nothing.
		app.app("PairBtDevice", PEER, "OnPaired");
		// Going from BONDING to NONE is a failed pairing that reports nothing. The count below
		// therefore stays at 1 after the successful pairing.
		bond(app, robot, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
		bond(app, robot, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
		App.sent("OnPaired,[atob(\\\"" + App.b64("Robot") + "\\\"),\\\"" + PEER + "\\\"]");
		assertEquals(1, count("OnPaired"));
		// The device list keeps the paired devices whose name or address holds the filter.
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(robot, phone)));
		// The filter "rob" matches the name Robot even though the case differs. Phone matches
		// neither by name nor by address.
		String launcher = app.app("CreateDeviceListLauncher", "rob");
		app.call(launcher, "Btl.SetSelectedDevice\fOnSelect");
		// The launcher started DeviceListActivity for a result with request code 1. The test
		// builds that activity from the same intent, clicks row 0 and hands its result back to the
		// app's activity.
		ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, started.intent).setup().get();
		assertEquals(Arrays.asList(PEER), list.addresses);
		list.onItemClick(null, null, 0, 0);
		shadowOf(app.activity).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		App.sent("OnSelect(\\\"Robot\\\",\\\"" + PEER + "\\\")");
	}

	@Test
	public void brickCommandWritesItsFrameAndReadsTheReply() throws Exception {
		App app = App.start();
		String nxt = app.app("CreateBrickController");
		app.call(nxt, "Nxt.SetOnConnect\fOnBrick");
		// Connect returns "true" directly as well as firing OnBrick.
		assertEquals("true", app.call(nxt, "Nxt.Connect\f" + NXT));
		App.sent("OnBrick(true,_map[\\\"" + nxt + "\\\"])");
		BluetoothSocket socket = ((BrickController) ChromeClient.deviceMap.get(nxt).data).bluetooth.socket;
		InputStream sent = shadowOf(socket).getOutputStreamSink();
		app.call(nxt, "Nxt.Beep\f440\f200");
		// Worked example: length 6 goes out as 6,0, then 0x80 and 3. The frequency 440 follows as
		// its low byte 184 and high byte 1, and the duration 200 as 200,0.
		assertArrayEquals(bytes(6, 0, 0x80, 3, 440 & 255, 440 >> 8, 200, 0), read(sent, 8));
		// GETINPUTVALUES answers 16 bytes after its length; the scaled value is at 12.
		byte[] reply = bytes(16, 0, 2, 7, 0, 0, 1, 0, 1, 0x20, 0, 0, 0, 0, 1, 0, 0, 0);
		// The reply is queued before the command goes out, so ReadTouchSensor finds it waiting.
		// Payload byte 12 is 1, which comes back as "1".
		shadowOf(socket).getInputStreamFeeder().write(reply);
		assertEquals("1", app.call(nxt, "Nxt.ReadTouchSensor\f1"));
		// Sensor 1 goes out as port 0 in two frames: a 5-byte frame setting its type and mode,
		// then a 3-byte request 00 07 00.
		assertArrayEquals(bytes(5, 0, 0x80, 5, 0, 1, 0x20, 3, 0, 0, 7, 0), read(sent, 12));
	}

	@Test
	public void brickDrivesFindsFilesReadsMailAndReportsAFailedConnect() throws Exception {
		App app = App.start();
		String nxt = app.app("CreateBrickController");
		app.call(nxt, "Nxt.Connect\f" + NXT);
		// No OnConnect is set here, so the connection is awaited by polling IsConnected instead.
		waitFor(() -> "true".equals(app.call(nxt, "Nxt.IsConnected")), "connection");
		BluetoothSocket socket = ((BrickController) ChromeClient.deviceMap.get(nxt).data).bluetooth.socket;
		InputStream sent = shadowOf(socket).getOutputStreamSink();
		// The brake adds to the motor mode and the tacho limit is in degrees. The letters that pick the motors and
		// their direction are hidden constants that every name holds: all three motors run, reversed.
		app.call(nxt, "Nxt.Drive\fA\f50\f0.5\fbrake");
		// Worked example: 0.5 becomes 180 (half of 360) in a four-byte little-endian limit, and
		// power 50 becomes -50 when reversed. Ports go out in the order 1, 2, 0.
		for (int port : new int[]{1, 2, 0})
			assertArrayEquals(bytes(12, 0, 0x80, 4, port, -50, 3, 2, 0, 0x20, 180, 0, 0, 0), read(sent, 14));
		// FINDFIRST: status, handle, a 20-byte name, a 4-byte size; a status other than 0 is no file.
		byte[] found = new byte[30];
		// Payload: 2, 0x86, status 0, handle 5, then the name from array index 6. The 20-byte name
		// runs through index 25, so the size starts at 26.
		System.arraycopy(bytes(28, 0, 2, 0x86, 0, 5, 'a', '.', 'r', 'x', 'e'), 0, found, 0, 11);
		found[26] = (byte) 200;
		shadowOf(socket).getInputStreamFeeder().write(found);
		// This second reply carries status 0x83, a non-zero value, so FileFindNext gives null.
		shadowOf(socket).getInputStreamFeeder().write(bytes(3, 0, 2, 0x87, 0x83));
		String file = app.call(nxt, "Nxt.FileFindFirst\f*.rxe");
		assertEquals("a.rxe 5 200", app.call(file, "Nxf.GetName") + " " + app.call(file, "Nxf.GetHandle") + " " + app.call(file, "Nxf.GetSize"));
		assertNull(app.call(nxt, "Nxt.FileFindNext\f5"));
		// Skips the 29 bytes the two file requests wrote, so the next read starts at the mail
		// request.
		read(sent, 24 + 5);
		// MESSAGEREAD: status, inbox, size (with the closing zero), then the text.
		shadowOf(socket).getInputStreamFeeder().write(bytes(8, 0, 2, 0x13, 0, 0, 3, 'h', 'i', 0));
		assertEquals("hi", app.call(nxt, "Nxt.ReadMail\f1\ftext\ftrue"));
		assertArrayEquals(bytes(5, 0, 0, 0x13, 10, 0, 1), read(sent, 7));
		// A connect that fails (the shadow's one socket is closed now, as if no device answered) says false.
		app.call(nxt, "Nxt.Disconnect");
		app.call(nxt, "Nxt.SetOnConnect\fOnBrick");
		app.call(nxt, "Nxt.Connect\f" + NXT);
		App.sent("OnBrick(false,_map[\\\"" + nxt + "\\\"])");
	}

	@Test
	public void usbSerialPortOpensWritesAndSetsLines() throws Exception {
		App app = App.start();
		// Before any USB device is added, CreateUsbSerial gives null.
		assertNull("no device", app.app("CreateUsbSerial", "9600", "8", "1", "0", "0"));
		UsbManager manager = (UsbManager) app.activity.getSystemService(Context.USB_SERVICE);
		UsbInterface data = new UsbInterface(0, 0, "data", 10, 0, 0);
		// Endpoint 0x81 has the IN direction bit 0x80 and 0x02 is OUT; both are type 2 (bulk) with
		// 64-byte packets.
		data.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
		UsbConfiguration config = new UsbConfiguration(1, "serial", 0, 50);
		config.setInterfaces(new UsbInterface[]{data});
		// The final true grants permission for the device, so the second CreateUsbSerial can open
		// it.
		shadowOf(manager).addOrUpdateUsbDevice(new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 0x43, 2, 0, 0,
				"maker", "board", "1.0", new UsbConfiguration[]{config}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default()), true);
		String usb = app.app("CreateUsbSerial", "9600", "8", "1", "0", "0");
		UsbSerialConnection conn = (UsbSerialConnection) ChromeClient.deviceMap.get(usb).data;
		app.call(usb, "Usb.Write\fhello\fUTF-8");
		// The shadow takes control requests (line coding, DTR, RTS) without keeping them: "" is a call that did not fail.
		assertEquals("", app.call(usb, "Usb.SetDtr\ftrue"));
		assertEquals("", app.call(usb, "Usb.SetRts\ftrue"));
		// The shadow connection sends every bulk transfer out, reads too (zeros): skip those.
		InputStream out = shadowOf(conn.port.mConnection).getOutgoingDataStream();
		StringBuilder text = new StringBuilder();
		// Non-zero bytes are collected until "hello" appears; if the letters never arrive, read
		// fails the test after 5 s.
		while (text.indexOf("hello") < 0) {
			byte[] b = read(out, 1);
			if (b[0] != 0) text.append((char) b[0]);
		}
		// Received bytes in hex mode, framed by a start and an end mark (the read thread waits on the pipe meanwhile).
		app.call(usb, "Usb.SetEventName\fOnUsb");
		app.call(usb, "Usb.SetMode\fhex");
		app.call(usb, "Usb.ConfigureFraming\fstart-end\fAA\f55");
		// The listener is called directly. The leading 01 before the start mark AA is dropped, and
		// 10 2F between AA and 55 form the single event.
		conn.readListener.onData(bytes(0x01, 0xAA, 0x10, 0x2F, 0x55));
		App.sent("_Call('" + usb + "',OnUsb,[atob(\\\"" + App.b64("10,2F") + "\\\")])");
		assertEquals(1, count("OnUsb"));
		// Stopping the I/O manager leaves the port reporting itself closed.
		app.call(usb, "Usb.StopIoManager");
		assertEquals("true", app.call(usb, "Usb.IsClosed"));
	}

	// helpers

	static byte[] bytes(int... values) {
		// The (byte) cast keeps the low eight bits, so 255 gives 0xFF, and 440 would give 184.
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
		return b;
	}

	/** Reads n bytes, failing after 5 s instead of blocking. */
	static byte[] read(InputStream in, int n) throws Exception {
		byte[] b = new byte[n];
		long end = System.currentTimeMillis() + 5000;
		for (int got = 0; got < n; ) {
			if (System.currentTimeMillis() > end) fail("read " + got + " of " + n + " bytes: " + Arrays.toString(b));
			// Only what available() reports is read, so the loop never blocks. At most n - got
			// bytes are taken, leaving any extra for the next call.
			if (in.available() > 0) got += in.read(b, got, Math.min(in.available(), n - got));
			else Thread.sleep(10);
		}
		return b;
	}

	static void bond(App app, BluetoothDevice device, int from, int to) {
		// Broadcasts a bond-state change of device from one state to another, so the app's
		// receiver sees a pairing step.
		app.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, from).putExtra(BluetoothDevice.EXTRA_BOND_STATE, to));
	}

	/**
	 * Pattern.quote keeps text such as "OnData(" literal, and limit -1 keeps trailing pieces, so n
	 * occurrences give n + 1 pieces.
	 */
	static int count(String text) { return ScriptCalls.joined().split(java.util.regex.Pattern.quote(text), -1).length - 1; }

	static void waitFor(BooleanSupplier ok, String what) {
		// Polls for up to 5 s and advances the main looper by 10 ms each round so that posted work
		// runs. On timeout the failure message shows every recorded script call.
		long end = System.currentTimeMillis() + 5000;
		while (!ok.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("no " + what + " in:\n" + ScriptCalls.joined());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}
}
