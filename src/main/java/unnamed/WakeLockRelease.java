package unnamed;

import android.os.PowerManager;
import android.util.Log;

/**
 * Posted a few seconds after a full or screen wake lock is taken: releases the controller's
 * wake lock and forgets it.
 */
public class WakeLockRelease implements Runnable {
	public ScriptController controller;

	public WakeLockRelease(ScriptController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		PowerManager.WakeLock lock = controller.wakeLock;
		if (lock != null) {
			if (lock.isHeld()) {
				lock.release();
			}
			if (DebugFlags.enabled) Log.d("Nxt", "Released wakelock");
		}
		controller.wakeLock = null;
	}
}
