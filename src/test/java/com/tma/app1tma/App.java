package com.tma.app1tma;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Base64;
import com.lanrino.ioioscript.ChromeClient;
import com.lanrino.ioioscript.IOIOScript;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import unnamed.AndroidUtils;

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

	/** Waits, running the main looper, until a script call containing part reaches the WebView; answers that call, or fails after 10 s. */
	public static String sent(String part) {
		// Events reach the WebView through the app's event thread, which posts them to the main looper;
		// the looper's clock runs too, for delayed events.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			for (String s : ScriptCalls.all()) if (s.contains(part)) return s;
			if (System.currentTimeMillis() > end) fail("no script call with " + part + " in:\n" + ScriptCalls.joined());
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/** The native object that an id made by a Create command stands for. */
	@SuppressWarnings("unchecked")
	public static <T> T obj(String id) { return (T) ChromeClient.deviceMap.get(id).data; }

	/** The text's bytes in base64, on one line, as the app hands them to the script in atob("..."). */
	public static String b64(String s) { return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP); }

	/** A folder (an app path such as "/sdcard/www", mapped to the test's storage), made if missing. */
	public static File folder(String path) {
		File f = new File(AndroidUtils.mapPath(path, ""));
		f.mkdirs();
		return f;
	}

	/** A local port that nothing listens on (just now). */
	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}
}
