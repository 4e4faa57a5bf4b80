/*
 * Keeps every item recorded in one static list shared by all WebViews, in the order handed over.
 * It then passes each call on to ShadowWebView, so its own records, such as
 * getLastLoadDataWithBaseURL, still work. Tests clear the list before the step they check and read
 * it through all or joined.
 */
package com.tma.app1tma;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Test shadow of WebView: records each page, URL and script that the app hands a WebView. */
@Implements(WebView.class)
public class ScriptCalls extends ShadowWebView {
	public static final List<String> received = new ArrayList<>();

	/**
	 * Synchronized because the app hands scripts to WebViews while the test reads the list.
	 */
	static synchronized void add(String s) { received.add(s); }

	/**
	 * Returns a copy, so callers can index or iterate while recording goes on.
	 */
	public static synchronized List<String> all() { return new ArrayList<>(received); }

	/**
	 * Joins the items with newlines, so tests can search for a script call with contains or
	 * indexOf.
	 */
	public static synchronized String joined() { return String.join("\n", received); }

	public static synchronized void clear() { received.clear(); }

	@Implementation
	protected void loadUrl(String url) { add(url); super.loadUrl(url); }

	@Implementation
	protected void loadUrl(String url, Map<String, String> headers) { add(url); super.loadUrl(url, headers); }

	@Implementation
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		add(data);
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	@Implementation
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		add(script);
		super.evaluateJavascript(script, callback);
	}
}
