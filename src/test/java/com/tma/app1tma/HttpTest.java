/*
 * Runs each test against a small HttpServer on a free loopback port, created before and stopped
 * after every test. Its one handler logs every request into seen and answers with JSON echoing the
 * path. It also keeps a value between /store/save and /store/load, answers 404 for paths beginning
 * /missing, and stalls halfway through /slow until released. Tests drive the app's HTTP request,
 * file downloader, remote store and TCP client commands. They then check both what the server
 * logged and the callback text sent to the script, whose base64 body body() decodes.
 */
package com.tma.app1tma;

import static org.junit.Assert.*;

import android.util.Base64;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import unnamed.AndroidUtils;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
	/**
	 * Made fresh in startServer for each test and stopped in stopServer; base holds its address
	 * with the port the system picked.
	 */
	HttpServer server;
	String base;
	// Each request the server got: "METHOD uri X-Key-header body".
	final List<String> seen = new ArrayList<>();
	/**
	 * Starts as the JSON literal null, so a load before any save answers {"data":null}.
	 */
	String stored = "null";
	/**
	 * slowStarted opens once the first half of /slow is flushed. slowRelease lets that handler
	 * send the rest, and it waits at most 5 seconds for it.
	 */
	final CountDownLatch slowStarted = new CountDownLatch(1), slowRelease = new CountDownLatch(1);

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port; a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// The body is read before logging, so a request without one leaves a trailing space in
			// its entry, as in "GET /page?q=1 abc ".
			String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
			// The list is filled on the server's thread and read by the test thread.
			synchronized (seen) {
				// getFirst gives null for an absent header, which the entry shows as the text
				// "null".
				seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Key") + " " + body);
			}
			String path = ex.getRequestURI().getPath();
			String answer = "{\"path\":\"" + path + "\"}";
			try {
				if (path.equals("/store/save")) stored = new JSONObject(body).get("value").toString();
				if (path.equals("/store/load")) answer = "{\"data\":" + stored + "}";
			} catch (Exception e) {
				// A body that fails to parse makes the exception text the answer, so the test sees
				// it in the callback rather than a hang.
				answer = e.toString();
			}
			if (path.equals("/slow")) {
				// It declares 8192 bytes but writes only 4096 before waiting, so the client sits
				// mid-download while the test cancels it.
				ex.sendResponseHeaders(200, 8192);
				ex.getResponseBody().write(new byte[4096]);
				ex.getResponseBody().flush();
				slowStarted.countDown();
				try { slowRelease.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
				ex.getResponseBody().write(new byte[4096]);
				ex.close();
				return;
			}
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			boolean head = ex.getRequestMethod().equals("HEAD");
			// Length -1 tells HttpServer there is no body, which HEAD needs; any path starting
			// /missing, /missing.txt included, gets 404.
			ex.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, head ? -1 : out.length);
			if (!head) ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// Releasing first lets a /slow handler still blocked in await finish, so the server can
		// stop.
		slowRelease.countDown();
		server.stop(0);
	}

	@Test
	public void requestsReachServerAndCallback() throws Exception {
		App app = App.start();
		// q=1 arrives as the query string of a GET, and "X-Key=abc" as the header logged as abc.
		app.app("HttpRequest", "GET", base, "/page", "q=1", "OnGet", "X-Key=abc", "");
		String call = App.sent("OnGet(");
		// The callback gets false first (no error), the decoded answer, and the status 200 last.
		assertTrue(call, call.contains("OnGet(false,decodeURIComponent(") && call.endsWith(",200)\")"));
		assertEquals("{\"path\":\"/page\"}", body(call));
		assertEquals("GET /page?q=1 abc ", seen.get(0));

		// With "parse" the callback wraps the body in JSON.parse. The parameters are split on |
		// and ~ ends up as =, so "age~7" reaches the server as age=7.
		app.app("HttpRequest", "POST", base, "/form", "name=Bob|age~7", "OnPost", "", "parse");
		call = App.sent("OnPost(");
		assertTrue(call, call.contains("OnPost(false,JSON.parse(decodeURIComponent("));
		assertEquals("{\"path\":\"/form\"}", body(call));
		// The field order in the form body isn't checked, only that both fields are there.
		assertTrue(seen.get(1), seen.get(1).startsWith("POST /form null ") && seen.get(1).contains("name=Bob") && seen.get(1).contains("age=7"));
	}

	// Each request type puts its parameters where the server expects them.
	@Test
	public void requestTypesSendTheirParts() throws Exception {
		App app = App.start();
		// PUT sends its parameters form-encoded in the body, so the space in "1 2" becomes "+".
		app.app("HttpRequest", "PUT", base, "/p", "a=1 2", "OnPut", "", "");
		App.sent("OnPut(");
		app.app("HttpRequest", "DELETE", base, "/d", "a=1", "OnDel", "", "");
		App.sent("OnDel(");
		app.app("HttpRequest", "json", base, "/j", "{\"a\":1}", "OnJson", "", "");
		App.sent("OnJson(");
		// The three entries also show that DELETE puts parameters in the query and "json" sends
		// the raw text as a POST body.
		assertEquals("PUT /p null a=1+2", seen.get(0));
		assertEquals("DELETE /d?a=1 null ", seen.get(1));
		assertEquals("POST /j null {\"a\":1}", seen.get(2));
	}

	@Test
	public void refusedConnectionAndMissingPageReachCallback() throws Exception {
		App app = App.start();
		// Nothing answers on that port, so the callback gets true (error), the exception text as
		// body, and status 0.
		app.app("HttpRequest", "GET", "http://127.0.0.1:" + App.freePort(), "/x", "", "OnRefused", "", "");
		String call = App.sent("OnRefused(");
		assertTrue(call, call.contains("OnRefused(true,") && call.endsWith(",0)\")"));
		assertTrue(body(call), body(call).contains("Connection refused"));

		app.app("HttpRequest", "GET", base, "/missing", "", "OnMissing", "", "");
		call = App.sent("OnMissing(");
		assertTrue(call, call.contains("OnMissing(false,") && call.endsWith(",404)\")"));
	}

	@Test
	public void downloaderFetchesFilesWithEvents() throws Exception {
		App app = App.start();
		App.folder("/sdcard/dl");
		// Commands on the object are one string whose fields are separated by \f.
		String id = app.app("CreateFileDownloader", "");
		app.call(id, "Dwn.SetProgressEvent\fOnFile");
		app.call(id, "Dwn.SetSuccessEvent\fOnDone");
		// Two comma-separated URLs, the target folder, and an empty file name, so each file keeps
		// the name from its URL.
		app.call(id, "Dwn.Download\f" + base + "/a.txt," + base + "/b.txt\f/sdcard/dl\f\f");
		App.sent("OnDone");
		List<String> files = new ArrayList<>();
		for (String s : ScriptCalls.all()) {
			// Pulls the saved file's path out of each OnFile event; the quotes inside are
			// backslash-escaped in the script text.
			Matcher m = Pattern.compile("_Call\\('" + id + "',OnFile,\\[\\\\\"(.*)\\\\\"\\]\\)").matcher(s);
			if (m.find()) files.add(new String(Files.readAllBytes(new File(m.group(1)).toPath())));
		}
		assertEquals(List.of("{\"path\":\"/a.txt\"}", "{\"path\":\"/b.txt\"}"), files);
		assertEquals("1.0", app.call(id, "Dwn.GetProgress"));
		assertEquals("true", app.call(id, "Dwn.IsDone"));
	}

	// A missing file and a refused connection give error events; the other files still come.
	@Test
	public void downloaderReportsErrorsAndCancel() throws Exception {
		App app = App.start();
		App.folder("/sdcard/dl");
		// "nodialog" here; the second downloader below is made with a dialog, so ShadowDialog has
		// one to cancel.
		String id = app.app("CreateFileDownloader", "nodialog");
		app.call(id, "Dwn.SetErrorEvent\fOnErr");
		app.call(id, "Dwn.SetSuccessEvent\fOnDone");
		app.call(id, "Dwn.Download\f" + base + "/missing.txt,http://127.0.0.1:" + App.freePort() + "/c.txt\f/sdcard/dl\fx.txt\f");
		App.sent("OnDone");
		// A 404 reaches OnErr as its status line, and a refused connection as a ConnectException.
		assertTrue(ScriptCalls.joined(), ScriptCalls.joined().contains("OnErr,[\\\"404 Not Found\\\"]"));
		assertTrue(ScriptCalls.joined(), ScriptCalls.joined().contains("OnErr,[\\\"java.net.ConnectException"));

		String dl = app.app("CreateFileDownloader", "");
		app.call(dl, "Dwn.SetCancelEvent\fOnCancel");
		app.call(dl, "Dwn.Download\f" + base + "/slow\f/sdcard/dl\fslow.bin\f");
		// This waits until half of /slow has arrived, so the cancel hits a download in progress.
		assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
		ShadowDialog.getLatestDialog().cancel(); // the back key on the progress dialog
		App.idle();
		// This lets the server thread finish writing the second half.
		slowRelease.countDown();
		App.sent("OnCancel,[\\\"" + new File(AndroidUtils.mapPath("/sdcard/dl/slow.bin", "")).getPath() + "\\\"]");
		// The half-written file is removed on cancel.
		assertFalse(new File(AndroidUtils.mapPath("/sdcard/dl/slow.bin", "")).exists());
	}

	@Test
	public void cloudStoreSavesAndLoadsThroughServer() throws Exception {
		// Set before App.start so the store made below posts to this test server.
		System.setProperty("remotestore.url", base);
		App app = App.start();
		String id = app.app("CreateRemoteDataStore", "K1");
		app.call(id, "Cld.Save\fscores\f{\"top\":42}\fOnSaved\f");
		App.sent("OnSaved(");
		Thread.sleep(3000); // the store keeps three seconds between calls
		app.call(id, "Cld.Load\fscores\fOnLoaded\f");
		String call = App.sent("OnLoaded(");
		assertTrue(call, call.contains("OnLoaded(false,JSON.parse("));
		assertEquals("{\"data\":{\"top\":42}}", body(call));
		// The save body carries the key, the file name, empty options, the id "_data" and the
		// value as JSON.
		assertEquals("POST /store/save null {\"key\":\"K1\",\"file\":\"scores\",\"options\":\"\",\"id\":\"_data\",\"value\":{\"top\":42}}", seen.get(0));
		assertEquals("POST /store/load null {\"key\":\"K1\",\"file\":\"scores\",\"options\":\"\",\"id\":\"_data\"}", seen.get(1));
	}

	// A TCP peer sends a file (4-byte little-endian length, then the bytes); a notification shows it.
	@Test
	public void netClientDownloadsFileWithNotification() throws Exception {
		App app = App.start();
		// Backlog 1, bound to loopback, on a port the system picks.
		try (ServerSocket peer = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			String id = app.app("CreateNetClient", "TCP");
			app.call(id, "Net.SetConnectEvent\fOnConn");
			app.call(id, "Net.ConnectAsync\f127.0.0.1\f" + peer.getLocalPort());
			try (java.net.Socket s = peer.accept()) {
				App.sent("OnConn(true)");
				app.call(id, "Net.SetDownloadEvent\fOnGot");
				String path = AndroidUtils.mapPath("/sdcard/got.bin", "");
				new File(path).getParentFile().mkdirs();
				app.call(id, "Net.DownloadFile\f" + path);
				// Length 5 as little-endian 5,0,0,0 followed by the five bytes; OnGot(5) reports
				// that size.
				s.getOutputStream().write(new byte[] {5, 0, 0, 0, 'h', 'e', 'l', 'l', 'o'});
				App.sent("OnGot(5)");
				assertEquals("hello", new String(Files.readAllBytes(new File(path).toPath())));
			}
		}
		// After the download, the notification shown uses the download layout.
		android.app.NotificationManager nm = app.activity.getSystemService(android.app.NotificationManager.class);
		android.app.Notification n = org.robolectric.Shadows.shadowOf(nm).getAllNotifications().get(0);
		assertEquals(R.layout.download, n.contentView.getLayoutId());
	}

	// The text a callback hands over base64-encoded (atob(\"...\")).
	static String body(String call) {
		// Base64 text has no backslash, so capturing up to the first backslash takes exactly the
		// encoded text inside atob(\"...\").
		Matcher m = Pattern.compile("atob\\(\\\\\"([^\\\\]*)\\\\\"").matcher(call);
		assertTrue(call, m.find());
		return new String(Base64.decode(m.group(1), Base64.DEFAULT), StandardCharsets.UTF_8);
	}

	static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Copies 4096-byte chunks until read reports end of stream.
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		return out.toByteArray();
	}

	@Test
	public void headRequestCallsBackWithItsStatus() throws Exception {
		App app = App.start();
		app.app("HttpRequest", "HEAD", base, "/h", "", "OnHead", "", "");
		String call = App.sent("OnHead(");
		assertTrue(call, call.contains("OnHead(false,") && call.endsWith(",200)\")"));
		// Even without parameters, the HEAD URI ends with "?".
		assertEquals("HEAD /h? null ", seen.get(0));
		// a missing page's reply to HEAD has no body at all
		app.app("HttpRequest", "HEAD", base, "/missing", "", "OnGone", "", "");
		call = App.sent("OnGone(");
		assertTrue(call, call.contains("OnGone(false,") && call.endsWith(",404)\")"));
	}

	// An upload's answer reaches the callback whole, quotes and all.
	@Test
	public void uploadAnswerWithQuotesReachesCallback() throws Exception {
		App app = App.start();
		Files.write(new File(App.folder("/sdcard"), "up.txt").toPath(), "data".getBytes());
		app.app("UploadFile", base + "/up", "/sdcard/up.txt", "file", "OnUp");
		// The JSON answer with its quotes decodes back unchanged.
		assertEquals("{\"path\":\"/up\"}", body(App.sent("OnUp(")));
	}

	// A parameter or header with an empty value is sent as empty, not dropped with the request.
	@Test
	public void emptyParameterAndHeaderValuesAreSent() throws Exception {
		App app = App.start();
		app.app("HttpRequest", "GET", base, "/e", "q=|n=2", "OnEmpty", "X-Key=", "");
		App.sent("OnEmpty(");
		// q= stays in the query with an empty value, and the empty X-Key leaves two spaces before
		// the empty body.
		assertEquals("GET /e?q=&n=2  ", seen.get(0));
	}
}
