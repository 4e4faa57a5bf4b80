package unnamed;

import android.util.Log;

import com.lanrino.ioioscript.IEvent;

/**
 * Hands GL view command results to the script: the callback id names the script function, which
 * is called with (ok, message), for example OnLoaded(true,atob("...")).
 */
public class EventBridge {
	public final IEvent listener;

	public EventBridge(IEvent listener) {
		this.listener = listener;
	}

	public void sendResult(CallResult result, String callbackId) {
		// A command sent without a callback has nobody to answer.
		if (callbackId == null || callbackId.length() == 0 || listener == null) {
			return;
		}
		if (DebugFlags.enabled) Log.d("Nxt", "GLView result for " + callbackId + ": " + result.status);
		listener.OnEvent(callbackId + "(" + (result.status == CallResult.Status.OK) + "," + result.message + ")");
	}
}
