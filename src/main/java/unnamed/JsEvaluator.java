package unnamed;

import android.util.Log;
import android.webkit.ValueCallback;

import com.lanrino.ioioscript.WebViewIF;

import java.util.concurrent.CountDownLatch;

/**
 * Runs on the web view's thread for a synchronous WebViewIF.evaluateScript: it evaluates the
 * script, stores the answer (JSON text, as evaluateJavascript gives it) in the view's syncResult
 * and then releases the waiting caller.
 */
public class JsEvaluator implements Runnable {
	public final WebViewIF view;
	public final String script;
	public final CountDownLatch latch;

	public JsEvaluator(WebViewIF view, String script, CountDownLatch latch) {
		this.view = view;
		this.script = script;
		this.latch = latch;
	}

	@Override
	public void run() {
		try {
			view.evaluateJavascript(script, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String value) {
					view.syncResult = value;
					latch.countDown();
				}
			});
		} catch (Exception e) {
			// The caller waits on the latch, so it is released even when evaluation fails.
			Log.e("Nxt", "Failed to evaluate script", e);
			latch.countDown();
		}
	}
}
