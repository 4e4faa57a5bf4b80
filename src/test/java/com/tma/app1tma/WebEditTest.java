/*
 * Tests the app's WebView and code-editor controls through script commands. Controls are made with
 * app.app and driven with app.call, and results are read from the returned text, recorded
 * ScriptCalls, Robolectric shadows and toasts. shown puts a control on screen so its posted work
 * runs. done waits for the editor's background search or highlight work to reach the UI thread.
 * spans prints the editor's highlight spans for comparison.
 */
package com.tma.app1tma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import com.lanrino.ioioscript.ChromeClient;
import com.lanrino.ioioscript.CodeEditIF;
import com.lanrino.ioioscript.WebViewIF;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import unnamed.CSharpLanguage;
import unnamed.CppLanguage;
import unnamed.CLanguage;
import unnamed.IntPair;
import unnamed.PlainLanguage;
import unnamed.PythonLanguage;
import unnamed.ScriptController;
import unnamed.SyntaxHighlighter;

@RunWith(RobolectricTestRunner.class)
public class WebEditTest {
	// Creates a control with an app command and puts it on screen (posted work runs only there).
	static String shown(App app, String... create) {
		// The first element is the create command, and the rest are its arguments.
		String id = app.app(create[0], java.util.Arrays.copyOfRange(create, 1, create.length));
		ControlsTest.show(app, id);
		return id;
	}

	// Waits for the editor's search or highlight thread to hand its result to the UI thread.
	static CodeEditIF done(String id) throws InterruptedException {
		CodeEditIF ed = (CodeEditIF) App.obj(id);
		// Polls for up to 200 × 10 ms = 2 s while a find or replace task or a highlight thread is
		// pending. Idling the main looper each round lets their posted results run. The last idle
		// runs whatever the final round posted.
		for (int i = 0; i < 200 && (ed.currentTask != null || ed.controller.highlighter.thread != null); i++) { App.idle(); Thread.sleep(10); }
		App.idle();
		return ed;
	}

	static String spans(CodeEditIF ed) {
		StringBuilder sb = new StringBuilder();
		// Each span prints as its start offset and state, for example "7:1". A span runs until the
		// next span's start.
		for (Object o : ed.document.spans.list) sb.append(((IntPair) o).first).append(':').append(((IntPair) o).second).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void webViewGivenHtmlAnswersSynchronousScript() throws Exception {
		App app = App.start();
		String id = shown(app, "CreateWebView", "1", "0.3", "", "0");
		// ScriptCalls records the HTML handed to the WebView.
		app.call(id, "Web.LoadHtml\f<p>Hi</p>\f\f");
		assertTrue(ScriptCalls.all().contains("<p>Hi</p>"));
		// A "sync" answer waits for the UI thread, so the page's prompt comes from another thread,
		// and the page's answer is given through the WebView's evaluateJavascript callback.
		ChromeClient client = app.activity.chromeClient;
		FutureTask<String> prompt = new FutureTask<>(() -> {
			// In onJsPrompt's parameters, the control id is the message and the command is the
			// default value. With a null JsPromptResult, the answer is read from lastResult.
			client.onJsPrompt(app.activity.webView, "", id, "Web.EvaluateScript\f6*7\fsync", null);
			return client.lastResult;
		});
		new Thread(prompt).start();
		WebViewIF web = (WebViewIF) App.obj(id);
		ValueCallback<String> page = null;
		// Idles the main looper so the posted evaluateJavascript runs, and polls up to 2 s until
		// the shadow records its callback.
		for (int i = 0; i < 200 && page == null; i++) { Thread.sleep(10); App.idle(); page = shadowOf(web).getLastEvaluatedJavascriptCallback(); }
		assertEquals("6*7", shadowOf(web).getLastEvaluatedJavascript());
		// Giving the page's value releases the prompt thread, which answers with it.
		page.onReceiveValue("42");
		assertEquals("42", prompt.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void webViewBlocksRewritesAndHandsOverUrls() throws Exception {
		App app = App.start();
		String id = app.app("CreateWebView", "1", "0.3", "usebrowser", "0");
		WebViewIF web = (WebViewIF) App.obj(id);
		WebViewClient client = shadowOf(web).getWebViewClient();
		app.call(id, "Web.SetBlockedUrls\fads.example,tracker");
		// A blocked URL gets a response with no data. Any other URL gets null, which lets the
		// WebView load it normally.
		assertNull(client.shouldInterceptRequest(web, request("https://ads.example/x.js")).getData());
		assertNull(client.shouldInterceptRequest(web, request("https://site.example/x.js")));
		app.call(id, "Web.SetUrlReplace\fold.example\fhttps://new.example/");
		// A URL matching "old.example" is taken over (true), and the replacement URL is started as
		// another activity.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://old.example/page"));
		assertEquals("https://new.example/", shadowOf(app.activity).getNextStartedActivity().getDataString());
		app.call(id, "Web.SetUrlCallback\fOnUrl");
		assertTrue(client.shouldOverrideUrlLoading(web, "https://old.example/page"));
		// With a URL callback set, the URL goes to the script Base64-encoded through atob, and no
		// activity starts.
		App.sent("_Call('" + id + "',OnUrl,[atob(\\\"" + App.b64("https://old.example/page") + "\\\")])");
		assertNull(shadowOf(app.activity).getNextStartedActivity());
	}

	/**
	 * Only getUrl carries data; the other answers are fixed.
	 */
	static WebResourceRequest request(String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return false; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return null; }
		};
	}

	@Test
	public void encryptedPageIsDecryptedOnlyInAppModeOrWhenPaid() throws Exception {
		App app = App.start();
		String id = shown(app, "CreateWebView", "1", "0.3", "", "0");
		File page = File.createTempFile("page", ".html");
		Cipher aes = Cipher.getInstance("AES/ECB/PKCS5PADDING");
		// MD5 gives a 16-byte key, so this is AES-128. It is derived from the app's encoded form
		// of the page path, so the page decrypts only under that name. The file holds the
		// ciphertext as Base64 with no line breaks.
		byte[] key = MessageDigest.getInstance("MD5").digest(ScriptController.instance.encodeFileName(page.getPath()).getBytes());
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		Files.write(page.toPath(), Base64.encode(aes.doFinal("<b>secret</b>".getBytes()), Base64.NO_WRAP));
		app.call(id, "Web.LoadFile\f" + page + "\fdecrypt");
		assertTrue(ScriptCalls.all().contains("<b>secret</b>"));
		// This static flag outlives the test, so finally restores true for later tests.
		ChromeClient.appCommandMode = false;
		try {
			ScriptCalls.clear();
			app.call(id, "Web.LoadFile\f" + page + "\fdecrypt");
			// Outside app command mode, the page is loaded by its file URL and not decrypted.
			assertTrue(ScriptCalls.all().contains("file://" + page));
			assertFalse(ScriptCalls.all().contains("<b>secret</b>"));
		} finally {
			ChromeClient.appCommandMode = true;
		}
	}

	@Test
	public void editorColoursJavaKeywordsReplacesAllAndReportsFocus() throws Exception {
		App app = App.start();
		String id = shown(app, "CreateCodeEdit", "1", "0.5", "");
		app.call(id, "Edt.SetLanguageByFileName\fA.java");
		app.call(id, "Edt.ReplaceContent\fpublic class A { int a; int b; }");
		// keyword spans (state 1) at "public", "class" and each "int"; plain (0) elsewhere
		assertEquals("0:1 7:1 13:0 17:1 21:0 24:1 28:0", spans(done(id)));
		app.call(id, "Edt.ReplaceAll\fint\flong\ffalse\ffalse");
		done(id);
		assertEquals("public class A { long a; long b; }", app.call(id, "Edt.GetAllText"));
		// The toast counts both "int" occurrences.
		assertEquals("Replacements: 2", ShadowToast.getTextOfLatestToast());
		app.call(id, "Edt.Undo");
		// One Undo reverts the whole replace-all, not a single replacement.
		assertEquals("public class A { int a; int b; }", app.call(id, "Edt.GetAllText"));
		app.call(id, "Edt.SetFocusHandler\fOnFocus");
		app.call(id, "Edt.SetBlurHandler\fOnBlur");
		CodeEditIF ed = (CodeEditIF) App.obj(id);
		// Gaining and then losing focus should call the focus and blur handlers, in that order.
		ed.requestFocus();
		ed.clearFocus();
		App.sent("_Call('" + id + "',OnFocus,[])");
		App.sent("_Call('" + id + "',OnBlur,[])");
	}

	@Test
	public void editorLanguageFollowsFileType() {
		App app = App.start();
		// Not put on screen: choosing a language needs no posted work.
		String id = app.app("CreateCodeEdit", "1", "0.5", "");
		String[] files = { "a.c", "a.cpp", "a.cs", "a.py", "a.js" };
		Class<?>[] languages = { CLanguage.class, CppLanguage.class, CSharpLanguage.class, PythonLanguage.class, PlainLanguage.class };
		for (int i = 0; i < files.length; i++) {
			app.call(id, "Edt.SetLanguageByFileName\f" + files[i]);
			// The language is read from SyntaxHighlighter statically, not from the editor. In this
			// table ".js" maps to PlainLanguage.
			assertEquals(files[i], languages[i], SyntaxHighlighter.getLanguage().getClass());
		}
	}

	@Test
	public void findGoesForwardOrBackWithCaseAndWholeWord() throws Exception {
		App app = App.start();
		String id = shown(app, "CreateCodeEdit", "1", "0.5", "");
		// Offsets: "Int" at 2, "integer" at 6, "int" at 14. For example, the sixth search goes
		// back case-sensitively from 6, finds no lowercase "int" before it, and wraps to 14.
		app.call(id, "Edt.ReplaceContent\fx Int integer int");
		// each search starts next to the selection that the one before made, and wraps at either end
		String[][] searches = { { "int", "forward", "false", "false" }, { "int", "forward", "true", "false" },
				{ "int", "forward", "true", "true" }, { "int", "back", "false", "true" }, { "int", "forward", "false", "false" },
				{ "int", "back", "true", "false" }, { "INT", "forward", "true", "false" } };
		List<String> found = new ArrayList<>();
		for (String[] s : searches) {
			// Reset so that a toast count above zero means this search found nothing.
			ShadowToast.reset();
			app.call(id, "Edt.Find\f" + String.join("\f", s));
			done(id);
			// A search that finds nothing shows a toast and no new selection, so its text stands
			// in for an offset.
			found.add(ShadowToast.shownToastCount() > 0 ? ShadowToast.getTextOfLatestToast() : app.call(id, "Edt.SelectionStartOffset"));
		}
		assertEquals(List.of("2", "6", "14", "2", "6", "14", "No results found"), found);
	}

	@Test
	public void clearSelectionLeavesNoSelection() {
		App app = App.start();
		String id = app.app("CreateCodeEdit", "1", "0.5", "");
		app.call(id, "Edt.ReplaceContent\fabc def");
		// The end is exclusive: 0 to 3 selects "abc".
		app.call(id, "Edt.SelectRange\f0\f3");
		assertEquals("abc", app.call(id, "Edt.GetSelection"));
		app.call(id, "Edt.ClearSelection");
		assertEquals("false", app.call(id, "Edt.HasSelection"));
		assertEquals("", app.call(id, "Edt.GetSelection"));
	}
}
