/*
 * Starts the app for each test and drives billing, premium-gated calls, a plugin, kiosk lock mode
 * and the activities that the app launches, through bridge commands and Robolectric's shadows.
 * Some tests switch off the static ChromeClient.appCommandMode to act as a process that takes
 * commands. The @After method puts the flag back to true, so that later tests see that setting.
 * EchoPlugin is loaded by its class name and records the activity events it receives in a static
 * list that its test clears first.
 */
package com.tma.app1tma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import com.lanrino.androidscriptfree.AndroidScriptFree;
import com.lanrino.ioioscript.ChromeClient;
import com.lanrino.ioioscript.IOIOScript;
import com.lanrino.ioioscript.NewActivity;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Billing and the premium gates, plugins, kiosk mode and the activities that start the app with extras. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

	/** A plugin class as a script names it: answers its commands and records the activity's events. */
	public static class EchoPlugin {
		static final List<String> seen = new ArrayList<>();
		public void Init(Context ctx, Object parent) { seen.add("Init"); }
		/**
		 * Reads p1 as a string, p2 as a float and p3 as a boolean, so the answer shows how
		 * Plg.Send typed each argument: "Bob", 2.5 and true.
		 */
		public String CallPlugin(Bundle b) { return b.getString("cmd") + ":" + b.getString("p1") + ":" + b.getFloat("p2") + ":" + b.getBoolean("p3"); }
		public void OnPause() { seen.add("OnPause"); }
		public void OnResume() { seen.add("OnResume"); }
		public void OnMenu(String item) { seen.add("OnMenu " + item); }
	}

	@After
	public void appMode() { ChromeClient.appCommandMode = true; }

	@Test
	public void billingAnswersUnavailableAndLeavesTheAppUnpaid() throws Exception {
		App app = App.start();
		String gpb = app.app("CreateControllerHelper");
		// Object ids are '#' followed by digits.
		assertTrue(gpb.matches("#\\d+"));
		app.call(gpb, "Gpb.StartPurchaseQuery\fsubs_premium\fOnBought\fsubs");
		app.call(gpb, "Gpb.QuerySkuDetails\fpremium,extra\fOnSkus\finapp");
		app.call(gpb, "Gpb.QueryPurchases\fOnOwned\fsubs");
		// Both queries answer with empty arrays, with no SKUs and no purchases.
		App.sent("_Run(\"OnSkus([])\")");
		App.sent("_Run(\"OnOwned([])\")");
		assertFalse(ScriptCalls.joined().contains("OnBought"));
		assertNull(shadowOf(app.activity).getNextStartedActivity());
		// No purchase flow started, and the premium flag is still off.
		assertFalse(ChromeClient.premium);
	}

	@Test
	public void premiumCallsAreRefusedWhileUnpaid() throws Exception {
		App app = App.start();
		// With appCommandMode off, the premium calls below are refused.
		ChromeClient.appCommandMode = false;
		assertNull(app.app("CreateImageView", "", "0.5", "0.5", "wallpaper,async", "0", "0"));
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "secret.txt");
		app.app("EncryptAndSave", file.getPath(), "hello", "encrypt", "");
		String sealed = new String(Files.readAllBytes(file.toPath()));
		app.app("DecryptAndSave", file.getPath(), "hello", "bye", "decrypt");
		// Decrypting changes nothing, so the file still holds the sealed text.
		assertEquals(sealed.trim(), new String(Files.readAllBytes(file.toPath())).trim());
		assertNull(app.app("StartApp", "/data/Other.js", "transparent", ""));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void pluginReceivesCommandsAndActivityEvents() {
		App app = App.start();
		EchoPlugin.seen.clear();
		String plg = app.app("CreatePlugin", EchoPlugin.class.getName(), "");
		assertEquals("Greet:Bob:2.5:true", app.call(plg, "Plg.Send\fGreet\fstring\fBob\fnumber\f2.5\fboolean\ftrue"));
		app.activity.onPause();
		app.activity.onResume();
		// 82 is Android's menu key code; the plugin is told OnMenu with a null item.
		app.activity.onKeyUp(82, null);
		// Init comes first, when the plugin is created, and then the events arrive in the order
		// the activity got them.
		assertEquals(List.of("Init", "OnPause", "OnResume", "OnMenu null"), EchoPlugin.seen);
	}

	@Test
	public void kioskModeAsksForDeviceAdminThenLocksTheTask() {
		App app = App.start();
		app.app("ApplyLockMode", "LockTask", "true", "", "");
		Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Without device admin rights, the first call asks for them and does not lock the task.
		assertEquals("android.app.action.ADD_DEVICE_ADMIN", asked.getAction());
		ActivityManager am = app.activity.getSystemService(ActivityManager.class);
		assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
		ComponentName admin = new ComponentName(app.activity, IOIOScript.AdminReceiver.class);
		DevicePolicyManager dpm = app.activity.getSystemService(DevicePolicyManager.class);
		shadowOf(dpm).setActiveAdmin(admin);
		// Once the app is both admin and device owner, the same call can lock.
		shadowOf(dpm).setDeviceOwner(admin);
		app.app("ApplyLockMode", "LockTask", "true", "home", "");
		// The lock allows only the app's own package.
		assertArrayEquals(new String[] { app.activity.getPackageName() }, dpm.getLockTaskPackages(admin));
		assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
	}

	@Test
	public void newActivityStartsTheScriptNamedByItsExtra() throws Exception {
		App.start();
		File js = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Other.js");
		Files.write(js.toPath(), "function OnStart(){}".getBytes());
		// Cleared so that entry 0 is the page that this activity loads.
		ScriptCalls.clear();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewActivity.class).putExtra("app_file", js.getPath());
		NewActivity act = Robolectric.buildActivity(NewActivity.class, intent).setup().get();
		String page = ScriptCalls.all().get(0);
		assertTrue(page, page.contains("src='Other.js'"));
		// The base URL is the script's folder, so the page's relative src='Other.js' resolves to
		// the file.
		assertEquals("file://" + js.getParent() + "/", shadowOf(act.webView).getLastLoadDataWithBaseURL().baseUrl);
	}

	// A sub-process activity runs the commands that the main process sends it by broadcast; a sender without the app's permission runs none.
	@Test
	public void appCommandsRunOnlyFromSendersWithTheAppsPermission() throws Exception {
		App.start();
		Robolectric.buildActivity(NewActivity.class).setup();
		// as in the IDE, whose sub-process activities take its commands
		ChromeClient.appCommandMode = false;
		Context ctx = RuntimeEnvironment.getApplication();
		// The command travels as a broadcast with the action appName + "_AppCmd", Type Exec, and
		// the script in Msg.
		Intent exec = new Intent(IOIOScript.appName + "_AppCmd").putExtra("Type", "Exec");
		ctx.sendBroadcast(new Intent(exec).putExtra("Msg", "OnOwn()"));
		App.sent("OnOwn()");
		PackageInfo other = new PackageInfo();
		other.packageName = "com.other.app";
		shadowOf(ctx.getPackageManager()).installPackage(other);
		// The same broadcast sent from another installed package, which does not hold the app's
		// permission.
		ctx.createPackageContext("com.other.app", 0).sendBroadcast(new Intent(exec).putExtra("Msg", "OnOther()"));
		// Idling first makes sure a delivery would already have happened before the absence is
		// asserted.
		App.idle();
		assertFalse(ScriptCalls.joined().contains("OnOther()"));
	}

	@Test
	public void launcherStartsTheAppAndKeepsItOnRotation() throws Exception {
		App.start();
		ScriptCalls.clear();
		ActivityController<AndroidScriptFree> c = Robolectric.buildActivity(AndroidScriptFree.class).setup();
		// The launcher activity loads a page naming App1tma.js.
		assertTrue(ScriptCalls.all().get(0).contains("src='App1tma.js'"));
		c.get().chromeClient.bridge.call("", "App.GetVersion");
		AndroidScriptFree before = c.get();
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange();
		// The configuration change keeps the same activity instance instead of recreating it, and
		// the script is told through OnConfig.
		assertSame(before, c.get());
		App.sent("OnConfig()");
	}
}
