package com.tma.app1tma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import com.lanrino.ioioscript.IOIOScript;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: starts the app in Robolectric and sends commands through its bridge as the page's script does. */
public final class App {
	public final IOIOScript activity;

	private App(IOIOScript activity) { this.activity = activity; }

	/** Starts IOIOScript as a user who granted the app's permissions. */
	public static App start() {
		ScriptCalls.clear();
		Application ctx = RuntimeEnvironment.getApplication();
		try {
			shadowOf(ctx).grantPermissions(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		return new App(Robolectric.buildActivity(IOIOScript.class).setup().get());
	}

	/** Sends one command ("Xxx.Method" then "\f"-separated arguments) for an object id and answers the bridge's reply. */
	public String call(String id, String cmd) {
		try {
			String ret = activity.chromeClient.bridge.call(id, cmd);
			idle();
			return ret;
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Sends an app command ("App.Method", args...). */
	public String app(String method, String... args) {
		return call("", "App." + method + (args.length > 0 ? "\f" + String.join("\f", args) : ""));
	}

	public static void idle() { ShadowLooper.idleMainLooper(); }
}
