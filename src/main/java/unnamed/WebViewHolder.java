/*
 * Pairs a WebView with an arbitrary data object and a next link, which construction sets to null.
 */
package unnamed;

import android.webkit.WebView;

public class WebViewHolder {
	public Object data;
	public WebViewHolder next;
	public WebView webView;

    public WebViewHolder(Object data, WebViewHolder next, WebView webView, boolean flag) {
        this.data = data;
        this.next = null;
        this.webView = webView;
    }

}
