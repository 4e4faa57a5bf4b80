/*
 * Hosts a script in a WebView that has JavaScript, database, geolocation, file and content access
 * turned on. The constructor installs a ChromeClient and, unless that client's initialize returns
 * true, a WebViewClient that ignores load errors. loadScript then checks the stored app version,
 * extracts the plugin assets when the version is new, reads the scoped-storage preference, and
 * loads a generated HTML page. That page pulls four core asset scripts plus the chosen script, and
 * its body onLoad calls _Run('OnCreate(isMain,errorLogging)'). loadScript depends on the
 * chromeClient the constructor creates, so the constructor must run first.
 */
package com.lanrino.ioioscript;

import android.app.Service;
import android.content.Context;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import unnamed.AndroidUtils;
import unnamed.DebugFlags;
import unnamed.StringUtils;

public class ScriptEng extends android.webkit.WebView {
	public String mainScriptName = "Script";
	public Context context;
	public ChromeClient chromeClient;

	/**
	 * The context must also be a Service, or the cast passed to initialize throws
	 * ClassCastException. The static ChromeClient.appContext is set before initialize runs.
	 */
	public ScriptEng(Context context, String scriptUrl) {
		super(context);
		ChromeClient.appContext = context;
		this.context = context;
		scriptUrl.toLowerCase();
		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setGeolocationEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowContentAccess(true);
		webSettings.setAllowFileAccessFromFileURLs(true);
		webSettings.setAllowUniversalAccessFromFileURLs(true);
		chromeClient = new ChromeClient();
		// A true result means the client took over and no handlers are installed
		if (chromeClient.initialize(context, null, (Service)context, this)) {
			return;
		}
		setWebChromeClient(chromeClient);
		setWebViewClient(new SilentWebViewClient());
	}
	
 	public void setStorageEnabled(boolean enable) {
		
		// The flag is passed unchanged to the layout state object of the chrome client created in
		// the constructor.
		chromeClient.layoutStateRef.exitApp(enable);
	}
	
    /**
     * The constructor installs this client only when initialize returns false.
     */
    public final class SilentWebViewClient extends WebViewClient {
  	  @Override
  	  public void onReceivedError(WebView view, int errorCode, String description,
  	              String failingUrl) {
  	    // Errors are ignored
  	  }

   }

	public void loadScript(String scriptUrl) {
		if (DebugFlags.enabled) StringUtils.logDebug("ScriptEng: ", scriptUrl, "Nxt");

		IOIOScript.appName = AndroidUtils.getAppName(context);
		if (DebugFlags.enabled) StringUtils.logBuilder(StringUtils.newBuilder("App name = "), IOIOScript.appName, "Nxt");
		
		// The version is read from the preferences file named after the app plus ".Sys", with 0.0
		// as the default. For example, a stored 1.2 with appVersion 1.3 makes isNewVersion true. A
		// first run reads 0.0, so any positive appVersion counts as new.
		float oldVersion= AndroidUtils.getFloatPref(context, "Version", 0.0f, StringUtils.buildString(new StringBuilder(), IOIOScript.appName, ".Sys"));
		boolean isMain = false;
		ChromeClient.isNewVersion = (oldVersion < ChromeClient.appVersion);
		if (DebugFlags.enabled) Log.d("Nxt", StringUtils.newBuilder("New Version = ").append(ChromeClient.isNewVersion).toString());
		
		// The current version is saved at once, so the next launch with the same appVersion sees
		// isNewVersion false and skips plugin extraction.
		AndroidUtils.setFloatPref(context, "Version", ChromeClient.appVersion, StringUtils.buildString(new StringBuilder(), IOIOScript.appName, ".Sys"));
		
		clearCache(true);

		//Sets debugging and error logging enabled
		chromeClient.layoutStateRef.debugLogging = chromeClient.layoutStateRef.errorLogging = true;
		
		// The "_Scoped" entry comes from the "spremote" preferences with "" as the default, and
		// AndroidUtils.toBoolean turns it into the static scoped-storage flag.
		String scopedStorageEnabled = AndroidUtils.getStringPref(context, "_Scoped", "", "spremote");
		ChromeClient.scopedStorage = AndroidUtils.toBoolean(scopedStorageEnabled);
		if (DebugFlags.enabled) Log.d("Nxt", StringUtils.newBuilder("Scoped Storage = ").append(ChromeClient.scopedStorage).toString());
		
		//Copies all plugin files to the internal storage
		if (ChromeClient.isNewVersion) {
			String srcPath = "plugins";
			// Plugins go to a private app directory named "Plugins", which the system creates if
			// it is absent. They are copied from the "plugins" asset folder only when the version
			// changed.
			String destPath = context.getDir("Plugins", context.MODE_PRIVATE).getAbsolutePath();
			AndroidUtils.extractAssets(context.getAssets(), srcPath, destPath, true, false, "", "", null); 
		}

		//Core scripts loaded from assets
		String scriptText = StringUtils.concat(StringUtils.concat(StringUtils.concat("<script language='JavaScript' src='file:///android_asset/app.js'></script>",
				"<script language='JavaScript' src='file:///android_asset/ws.js'></script>"),
				"<script language='JavaScript' src='file:///android_asset/util.js'></script>"),
				"<script language='JavaScript' src='file:///android_asset/es6.js'></script>");

		// Example: for scriptUrl "/assets/demo/main.js", title is "main.js" and mainDir becomes
		// "/android_asset/demo/", so isMain is true. String.replace removes every occurrence of
		// the title, not only the trailing one.
		String title = scriptUrl.substring(scriptUrl.lastIndexOf("/") + 1);
		IOIOScript.mainDir = scriptUrl.replace(title, "").replace("/assets/", "/android_asset/");
		if (DebugFlags.enabled) Log.d("Nxt", StringUtils.newBuilder("Main base=").append(IOIOScript.mainDir).append(" Main title=").append(title).toString());
		if (title.equals("main.js")) {
			isMain = true;
		}
		// The main script tag uses a relative src, so it resolves against the base URL passed to
		// loadDataWithBaseURL below.
		scriptText = scriptText + "<script language='JavaScript' src='" + title + "'></script>";
		this.mainScriptName = title;
		if (DebugFlags.enabled) StringUtils.logBuilder(StringUtils.newBuilder("Prefs file = "), this.mainScriptName, "Nxt");

		// errorLogging was just set true, so this currently produces
		// onLoad="_Run('OnCreate(true,true)')" for main.js and OnCreate(false,true) for any other
		// script.
		String body = StringUtils.buildString(StringUtils.newBuilder("<body onLoad=\"_Run('OnCreate(").append(isMain ? "true" : "false").append(","),
				!chromeClient.layoutStateRef.errorLogging ? "false" : "true", ")')\"></body></html>");
		this.loadDataWithBaseURL(StringUtils.newBuilder("file://").append(AndroidUtils.mapPath(IOIOScript.mainDir, "")).toString(), StringUtils.concat(scriptText, body), "text/html",
				"UTF-8", null);
	}
	}
