package unnamed;

import android.webkit.WebView;

/** A script queued to run in a web view (IOIOScript.eventQueue). */
public class PendingScript
{
	public String script;
	public WebView webView;

	public PendingScript(String script, WebView webView)
	{
		this.script = script;
		this.webView = webView;
	}
}
