/*
 * Runnable that clears the web view's page-finished and progress-done flags and its history and
 * form data. It also clears the cache including disk files, then reloads the current page.
 */
package unnamed;

import com.lanrino.ioioscript.WebViewIF;

public class WebViewResetter implements Runnable {

   public final WebViewIF webView;

   @Override
   public void run() {
      this.webView.pageFinished = false;
      this.webView.progressDone = false;
      this.webView.clearHistory();
      this.webView.clearFormData();
      this.webView.clearCache(true);
      this.webView.reload();
   }

   public WebViewResetter(WebViewIF webView) {
      this.webView = webView;
   }
}
