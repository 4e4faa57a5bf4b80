/*
 * Tests that drive the app's script command layer to run its web servers, then probe them over
 * real loopback HTTP with get and WebSocket with openSocket. App.start makes the activity, app.app
 * runs a script command, and app.call sends a control a command whose arguments are joined by form
 * feeds. Expected script callbacks are passed to App.sent. Texts that clients receive pass through
 * the shared wsGot queue. setUp and tearDown bracket each test: the property and the Jetty client
 * factory must be in place before a server or socket is made.
 */
package com.tma.app1tma;

import static org.junit.Assert.*;

import com.lanrino.ioioscript.DSWallpaperService;
import com.lanrino.ioioscript.IOIOScript;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClient;
import org.eclipse.jetty.websocket.WebSocketClientFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import unnamed.AndroidUtils;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	/**
	 * Jetty's factory must be started before newWebSocketClient can make clients; every socket a
	 * test opens shares it, and tearDown stops it.
	 */
	WebSocketClientFactory wsFactory = new WebSocketClientFactory();
	// Texts a WebSocket client got; "closed" when the server closed it.
	final BlockingQueue<String> wsGot = new LinkedBlockingQueue<>();

	@Before
	public void setUp() throws Exception {
		// Set before App.start, so any server created later in the test sees the loopback address
		// that every URL here uses.
		System.setProperty("webserver.host", "127.0.0.1");
		IOIOScript.firstInstance = null; // the IDE handler reads this test's activity, not an earlier test's
		// Started here so that openSocket works in every test.
		wsFactory.start();
	}

	@After
	public void tearDown() throws Exception { wsFactory.stop(); }

	@Test
	public void scriptServerServesFilesRoutesUploadsAndSockets() throws Exception {
		App app = App.start();
		File www = App.folder("/sdcard/www");
		Files.write(new File(www, "hello.txt").toPath(), "hi there".getBytes());
		Files.write(new File(App.folder("/sdcard"), "up.txt").toPath(), "uploaded".getBytes());
		String url = "http://127.0.0.1:" + App.freePort();
		String id = app.app("CreateWebServer", url.substring(url.lastIndexOf(':') + 1), "Upload");
		// The root and upload folders are the same, so the upload can be read back from www next
		// to hello.txt.
		app.call(id, "Wbs.SetRootDir\f/sdcard/www");
		app.call(id, "Wbs.SetUploadDir\f/sdcard/www");
		app.call(id, "Wbs.SetUploadHandler\fOnUpload");
		app.call(id, "Wbs.RegisterCallback\f/route\fOnRoute");
		app.call(id, "Wbs.StartServer");

		assertEquals("hi there", get(url + "/hello.txt"));

		// The route's HTTP answer is held until the script replies through SetCurrentPath. A
		// blocking get here would wait out the server's timeout, so the request runs on another
		// thread while the test replies.
		CompletableFuture<String> route = CompletableFuture.supplyAsync(() -> get(url + "/route?x=1"));
		// The route callback gets the query parameters as JSON and the caller's address, with
		// quotes escaped as they appear in the sent text.
		App.sent("OnRoute({\\\"x\\\":\\\"1\\\"},{remoteAddress:\\\"127.0.0.1\\\"})");
		// The text given here becomes the route's response body, and the server adds a newline.
		app.call(id, "Wbs.SetCurrentPath\f{\"y\":2}");
		assertEquals("{\"y\":2}\n", route.get(5, TimeUnit.SECONDS));

		// Posts /sdcard/up.txt to /upload as form field "file", with OnUp named as the callback.
		app.app("UploadFile", url + "/upload", "/sdcard/up.txt", "file", "OnUp");
		App.sent("OnUpload(\\\"" + new File(www, "up.txt").getPath() + "\\\",\\\"127.0.0.1\\\")");
		App.sent("OnUp(\\\"ok\\\"");
		assertEquals("uploaded", new String(Files.readAllBytes(new File(www, "up.txt").toPath())));

		openSocket(url, null);
		// A fresh server numbers its connections from 1.
		assertEquals("[{remoteAddress:\"127.0.0.1\",id:1}]", app.call(id, "Wbs.ListConnections"));
		app.call(id, "Wbs.SendMessage\fhello socket\f127.0.0.1\f-1");
		assertEquals("hello socket", wsGot.poll(5, TimeUnit.SECONDS));
		// Names the client by the address and the id that ListConnections reported; the server's
		// close reaches onClose, which queues "closed".
		app.call(id, "Wbs.Disconnect\f127.0.0.1\f1");
		assertEquals("closed", wsGot.poll(5, TimeUnit.SECONDS));

		app.call(id, "Wbs.Stop\ftrue");
		// get turns the failure into the exception's text. Either a refused connection or a read
		// timeout counts as stopped.
		String after = get(url + "/hello.txt");
		assertTrue(after, after.startsWith("java.net.ConnectException") || after.startsWith("java.net.SocketTimeoutException"));
	}

	// A missing file is a 404; a route the script does not answer in 3 s times out; a session key
	// refuses a WebSocket client that does not name it.
	@Test
	public void scriptServerRefusals() throws Exception {
		App app = App.start();
		App.folder("/sdcard/www");
		String url = "http://127.0.0.1:" + App.freePort();
		// The third argument is empty here, unlike the first test's "Upload".
		String id = app.app("CreateWebServer", url.substring(url.lastIndexOf(':') + 1), "");
		app.call(id, "Wbs.SetRootDir\f/sdcard/www");
		app.call(id, "Wbs.SetSessionKey\fk1");
		app.call(id, "Wbs.RegisterCallback\f/route\fOnRoute");
		app.call(id, "Wbs.StartServer");
		// get returns the status code as text when it is not 200.
		assertEquals("404", get(url + "/nothere.txt"));
		// Nothing answers the route. The server's own 3 s wait ends before get's 5 s read timeout,
		// so the timeout JSON arrives as a normal body.
		assertEquals("{\"status\":\"timeout\"}\n", get(url + "/route"));
		try {
			// A refused handshake makes the future in openSocket throw, so any exception counts as
			// the expected refusal.
			openSocket(url, "wrong");
			fail("a client without the session key got a connection");
		} catch (Exception expected) {
		}
		// The session key travels as the WebSocket subprotocol.
		openSocket(url, "k1");
		assertEquals("[{remoteAddress:\"127.0.0.1\",id:1}]", app.call(id, "Wbs.ListConnections"));
		app.call(id, "Wbs.Stop\ftrue");
	}

	// The app's "kill" line, written to the local socket, reaches the wallpaper service listening there.
	@Test
	public void localSocketMessageReachesTheWallpaperService() throws Exception {
		App app = App.start();
		// Creating the service starts its listener, which appears in LocalSockets.servers under
		// "DsLocalSock". The loop waits for it up to 100 × 20 ms = 2 s, so the kill line has a
		// receiver.
		Robolectric.buildService(DSWallpaperService.class).create();
		for (int i = 0; i < 100 && !LocalSockets.servers.containsKey("DsLocalSock"); i++) Thread.sleep(20);
		app.app("StopChildProcesses", "false");
		// Robolectric's ShadowProcess records a kill of the test's own pid instead of ending the
		// JVM. The loop polls that record for up to 2 s, and the assertion after it catches a
		// timeout.
		for (int i = 0; i < 100 && !ShadowProcess.wasKilled(android.os.Process.myPid()); i++) Thread.sleep(20);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void ideServerAnswersAfterLoginAndRelaysDebugText() throws Exception {
		int port = App.freePort();
		App app = App.start();
		// The IDE server's login compares against this stored password.
		AndroidUtils.setStringPref(app.activity, "Password", "secret", IOIOScript.prefsName);
		File appDir = App.folder("/sdcard/" + IOIOScript.appName);
		Files.write(new File(appDir, "Main.js").toPath(), "app.Alert(1)".getBytes());
		app.app("StartDebugServer", "" + port);
		String ide = "http://127.0.0.1:" + port + "/ide?cmd=";
		String denied = "{\"status\":\"access denied\"}\n", ok = "{\"status\":\"ok\"}\n";
		assertEquals(denied, get(ide + "list&dir="));
		// App.b64 encodes the password as the login command expects. A wrong one is denied, and
		// the next list shows it unlocked nothing.
		assertEquals(denied, get(ide + "login&pass=" + App.b64("wrong")));
		assertEquals(denied, get(ide + "list&dir="));
		assertEquals(ok, get(ide + "login&pass=" + App.b64("secret")));
		String list = get(ide + "list&dir=");
		assertTrue(list, list.startsWith("{\"status\":\"ok\", \"list\":[") && list.contains("Main.js"));
		assertEquals("{\"status\":\"ok\", \"file\":\"app.Alert(1)\"}\n", get(ide + "get&file=Main.js"));
		// A plain path, outside /ide, serves the file's raw content from the app folder.
		assertEquals("app.Alert(1)", get("http://127.0.0.1:" + port + "/Main.js"));

		openSocket("http://127.0.0.1:" + port, null);
		// Waits up to 2 s until the IDE server lists the client. Debug text relayed before that
		// would have no connection to reach.
		for (int i = 0; i < 100 && app.activity.chromeClient.layoutStateRef.webServer.server.connections.isEmpty(); i++) Thread.sleep(20);
		android.content.Intent debug = new android.content.Intent().putExtra("Type", "Debug").putExtra("Tag", "T: ").putExtra("Msg", "hello IDE");
		// Calls the activity's receiver directly with a Debug intent; the client is expected to
		// get Tag followed by Msg.
		app.activity.ipcReceiver.onReceive(app.activity, debug);
		assertEquals("T: hello IDE", wsGot.poll(5, TimeUnit.SECONDS));
		app.app("StopDebugServer");
		assertTrue(get(ide + "list&dir=").startsWith("java.net."));
	}

	// Without "UsePass" no login is needed. The IDE's file commands change the app folder; names with ".." are refused.
	@Test
	public void ideFileCommands() throws Exception {
		int port = App.freePort();
		App app = App.start();
		// commit writes synchronously, so the setting is stored before the debug server starts.
		app.activity.getSharedPreferences(IOIOScript.prefsName, 0).edit().putBoolean("UsePass", false).commit();
		File appDir = App.folder("/sdcard/" + IOIOScript.appName);
		app.app("StartDebugServer", "" + port);
		String ide = "http://127.0.0.1:" + port + "/ide?cmd=";
		assertTrue(get(ide + "getinfo").contains("\"usepass\":false"));
		String ok = "{\"status\":\"ok\"}\n";
		assertEquals(ok, get(ide + "mkdir&name=Sub"));
		assertEquals(ok, get(ide + "new&file=Sub/a.js"));
		assertEquals("{\"status\":\"file exists\"}\n", get(ide + "new&file=Sub/a.js"));
		assertEquals(ok, get(ide + "rename&file=Sub/a.js&newname=Sub/b.js"));
		assertTrue(new File(appDir, "Sub/b.js").exists() && !new File(appDir, "Sub/a.js").exists());
		// A name with ".." gets an empty 200 body, and the next line checks that nothing was
		// created above the app folder.
		assertEquals("", get(ide + "new&file=../x.js"));
		assertFalse(new File(appDir.getParentFile(), "x.js").exists());
		// Deleting works on the Sub folder even though it still holds b.js.
		assertEquals(ok, get(ide + "delete&file=Sub"));
		assertFalse(new File(appDir, "Sub").exists());
		app.app("StopDebugServer");
	}

	/**
	 * Opens a WebSocket at the server's root by swapping the http scheme for ws. A non-null
	 * protocol is sent as the subprotocol, which a session-keyed server checks. Closes and
	 * messages go into wsGot. The 5 s get throws when the handshake is refused or times out.
	 */
	WebSocket.Connection openSocket(String url, String protocol) throws Exception {
		WebSocketClient client = wsFactory.newWebSocketClient();
		if (protocol != null) client.setProtocol(protocol);
		return client.open(new URI(url.replace("http:", "ws:") + "/"), new WebSocket.OnTextMessage() {
			public void onOpen(Connection c) { }
			public void onClose(int code, String message) { wsGot.add("closed"); }
			public void onMessage(String data) { wsGot.add(data); }
		}).get(5, TimeUnit.SECONDS);
	}

	// The body of a GET, the status when it is not 200, or the exception.
	static String get(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setReadTimeout(5000);
			// For example, a missing file gives "404". HttpURLConnection caches the code, so the
			// second call makes no new request.
			if (c.getResponseCode() != 200) return "" + c.getResponseCode();
			try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
		} catch (Exception e) {
			// Exceptions become text so tests can assert on a dead or silent server instead of
			// failing in get.
			return e.toString();
		}
	}
}
