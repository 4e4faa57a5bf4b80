package unnamed;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the activity results that IOIOScript does not handle itself (for example the
 * overlay permission screen, request 13). No script callback is known for them, so a result
 * is only logged when debugging.
 */
public class WebBridge {
	public final Context context;
	public final ScriptController controller;

	public WebBridge(Context context, ScriptController controller) {
		this.context = context;
		this.controller = controller;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (DebugFlags.enabled) Log.d("Nxt", "Unhandled activity result: requestCode=" + requestCode + " resultCode=" + resultCode);
	}
}
