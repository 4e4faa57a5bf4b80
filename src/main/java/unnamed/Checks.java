package unnamed;

import android.util.Log;

/**
 * The editor's internal consistency checks: a failed one is logged, and the caller goes on.
 */
public class Checks {

	public static void verify(boolean condition, String message) {
		if (!condition) Log.e("Nxt", "Check failed: " + message);
	}
}
