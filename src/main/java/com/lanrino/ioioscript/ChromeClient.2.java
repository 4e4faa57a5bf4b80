package com.lanrino.ioioscript;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.eclipsesource.v8.V8;
import com.lanrino.droidscript.ScriptService;
import java.util.HashMap;

import unnamed.AlertCallback;
import unnamed.AndroidUtils;
import unnamed.BluetoothConnector;
import unnamed.BrickController;
import unnamed.ByteCodec;
import unnamed.DebugFlags;
import unnamed.StringUtils;
import unnamed.ScriptCallback;
import unnamed.ScriptController;
import unnamed.V8Holder;
import unnamed.V8ObjectWrapper;
import unnamed.WebBridge;
import unnamed.WebViewHolder;

/**
 * Chrome client that connects the script layer to native Android services.
 * It sets up the JavaScript bridge (or a standalone V8 engine) and dispatches
 * device commands such as those for Bluetooth brick controllers.
 */
public class ChromeClient extends WebChromeClient {

	public static boolean localIde;
	public static String deviceName = "device";
	public static boolean runningInService;
	public static boolean debugBuild;
	public static boolean isRemixOs;
	public static boolean isProductVariant;
	public static boolean autoFlush;
	public static boolean isChromeOs;
	public static boolean forceV8;
	public static boolean headless;
	public static boolean licensed;
	public static float appVersion;
	public static boolean premium;
	public static boolean appCommandMode;
	public static ChromeClient instance = null;
	public static String okLabel = "";
	public static String cancelLabel = "Cancel";
	public static HashMap<String, WebViewHolder> deviceMap;
	public static String fallbackHost;
	public static String fallbackPort;
	public String broadcastPrefix;
	public String appName2;
	public WebBridge webBridge;
	public V8 v8;
	public JsBridge bridge;
	public IOIOScript ioioScript = null;
	public ScriptService service = null;
	public Context context = null;
	public WebView webView = null;
	public WebView gWebView = null;
	public boolean bBusy = false;
	public ScriptController layout = null;
	public boolean bCordova = false;
	public int counter = 0;
	public volatile boolean threadBusy = false;
	public volatile boolean threadDone = false;

	public class JsEngine extends V8 {
		public JsEngine() {
			super(null);
		}

		@Override
		public Object o(String a1, String a2, int a3) {
			return super.o(a1, a2, a3);
		}
	}

	public class Console {
		public void err(String a1) {
			if (DebugFlags.enabled)
				StringUtils.logDebug("[ERROR] ", a1, "");
		}
		public void error(String a1) {
			if (DebugFlags.enabled)
				StringUtils.logDebug("[ERROR] ", a1, "");
		}
		public void log(Object a1) {
			if (DebugFlags.enabled)
				Log.d("", "[INFO] " + a1);
			ConsoleMessage cm = new ConsoleMessage(a1.toString(), null, -1, ConsoleMessage.MessageLevel.LOG);
			ChromeClient.this.onConsoleMessage(cm);
		}
	}

	public String handleDeviceCommand(WebView webView, String deviceName, String method, String[] args) {
		var holder = deviceMap.get(deviceName);
		BrickController brickController = (BrickController) holder.data;
		if (method.startsWith("Drive", 4)) {
			String[] a1 = method.substring(9).split("\f", -1);
			int n1 = a1.length;
			var motors = a1[0];
			int power = parseRoundedInt(a1[1]);
			float rotations = Float.parseFloat(a1[2]);
			var options = a1[3];
			try {
				String opts = options.toLowerCase();
				if (brickController.inverted)
					power = -power;
				int speed = rotations < 0.0F ? -power : power;
				float turns = Math.abs(rotations);
				int degrees = Math.round(360.0F * turns);
				// Skip non-zero turn counts that round to zero degrees
				if (!(turns > 0.0F) || degrees != 0) {
					boolean brake = opts.indexOf("brake") > -1;
					boolean reset = opts.indexOf("reset") > -1;
					int dir0 = motors.indexOf("") > -1 ? -1 : 1;
					int dir1 = motors.indexOf("") > -1 ? -1 : 1;
					int dir2 = motors.indexOf("") > -1 ? -1 : 1;
					if (motors.indexOf("") > -1) {
						if (reset)
							brickController.setOutputState(1, dir1 * speed, 5, 1, 0, 32, 0);
						brickController.setOutputState(1, dir1 * speed, 1 | (brake ? 2 : 0), 2, 0, 32, degrees);
					}
					if (motors.indexOf("") > -1) {
						if (reset)
							brickController.setOutputState(2, dir2 * speed, 5, 1, 0, 32, 0);
						brickController.setOutputState(2, dir2 * speed, 1 | (brake ? 2 : 0), 2, 0, 32, degrees);
					}
					if (motors.indexOf("") > -1) {
						if (reset)
							brickController.setOutputState(0, dir0 * speed, 5, 1, 0, 32, 0);
						brickController.setOutputState(0, dir0 * speed, 1 | (brake ? 2 : 0), 2, 0, 32, degrees);
					}
				}
			} catch (Exception ex) {
				StringUtils.reportError(ex, StringUtils.builder("Drive failed: "), brickController.events);
			}
			return null;
		}
		if (method.startsWith("GetRotationCount", 4)) {
			String motor = args[1];
			int port = 1;
			if (motor.indexOf("") <= -1) {
				if (motor.indexOf("") > -1)
					port = 2;
				else
					port = 0;
			}
			return Float.toString(brickController.getOutputState(port).rotationCount / 360.0F);
		}
		if (method.startsWith("Reset", 4)) {
			String motor = args[1];
			try {
				if (motor.indexOf("") > -1)
					brickController.resetMotorPosition(1);
				if (motor.indexOf("") > -1)
					brickController.resetMotorPosition(2);
				if (motor.indexOf("") > -1)
					brickController.resetMotorPosition(0);
			} catch (Exception ex) {
				StringUtils.reportError(ex, StringUtils.builder("Reset failed: "), brickController.events);
			}
			return null;
		}
		if (method.startsWith("SendMail", 4)) {
			String[] a1 = method.substring(13).split("\f");
			int n2 = a1.length;
			int i1 = parseRoundedInt(a1[0]);
			var a2 = a1[1];
			var a3 = a1[2];
			try {
				if (DebugFlags.enabled)
					Log.d("", "SendMail(" + i1 + ", " + a2 + ", " + a3 + ")");
				if (a2.compareToIgnoreCase("text") == 0) {
					brickController.sendMessage(brickController.appendBytes(new byte[]{}, ByteCodec.toBytes(a3)));
				} else if (a2.compareToIgnoreCase("number") == 0) {
					int bits = Float.floatToRawIntBits(Float.parseFloat(a3));
					brickController.sendMessage(new byte[]{});
				} else if (a2.compareToIgnoreCase("logic") == 0) {
					brickController.sendMessage(new byte[]{0, 0, -128, 9, (byte) (i1 - 1), 2,
							(byte) (!Boolean.parseBoolean(a3) ? 0 : 1), 0});
				}
			} catch (Exception ex) {
				StringUtils.reportError(ex, StringUtils.builder("SendMail failed: "), brickController.events);
			}
			return null;
		}
		if (method.startsWith("ReadMail", 4)) {
			String[] a1 = method.substring(13).split("\f");
			int n2 = a1.length;
			int i1 = parseRoundedInt(a1[0]);
			var a2 = (n2 > 1) ? a1[1] : "";
			var a3 = (n2 > 2) ? toBoolean(a1[2]) : true;
			try {
				if (DebugFlags.enabled)
					Log.d("", "ReadMail(" + i1 + ", " + a2 + ", " + a3 + ")");
				// Message read request: mailbox index offset by 10, local mailbox is zero based
				byte[] request = new byte[7];
				request[0] = 0;
				request[1] = 0;
				request[2] = 0;
				request[3] = 19;
				request[4] = (byte) (i1 + 9);
				request[5] = (byte) (i1 - 1);
				request[6] = (byte) (a3 ? 1 : 0);
				brickController.sendMessage(request);
				byte[] reply = brickController.receiveMessage();
				if (DebugFlags.enabled)
					Log.d("", "status = " + (int) reply[4]);
				if (DebugFlags.enabled)
					Log.d("", "size = " + (int) reply[6]);
				if (reply[4] == 0) {
					int size = reply[6];
					if (a2.compareToIgnoreCase("text") == 0) {
						StringBuffer buffer = new StringBuffer(new String(reply)).delete(0, 7);
						buffer.delete(size - 1, buffer.length());
						return buffer.toString();
					}
					if (a2.compareToIgnoreCase("number") == 0) {
						int low = reply[7] & 0xff | (reply[8] & 0xff) << 8 | (reply[9] & 0xff) << 16;
						return "" + Float.intBitsToFloat((reply[10] & 0xff) << 24 | low);
					}
					if (a2.compareToIgnoreCase("logic") == 0)
						return reply[7] > 0 ? "true" : "false";
				}
			} catch (Exception ex) {
				StringUtils.reportError(ex, StringUtils.builder("ReadMail failed: "), brickController.events);
			}
			return "";
		}
		if (method.startsWith("Connect", 4)) {
			var addr = method.substring(12);
			new Thread(new BluetoothConnector(brickController, addr)).start();
			return Boolean.toString(true);
		}
		if (method.startsWith("SetOnConnect", 4)) {
			brickController.onConnectCallback = method.substring(17);
			return null;
		}
		if (method.startsWith("Disconnect", 4)) {
			brickController.disconnect();
			return null;
		}
		if (method.startsWith("IsConnected", 4)) {
			return Boolean.toString(brickController.bluetooth.socket != null);
		}
		if (method.startsWith("IsEnabled", 4)) {
			boolean b1;
			try {
				b1 = brickController.bluetooth.adapter.isEnabled();
			} catch (Exception ex) {
				StringUtils.reportError(ex, StringUtils.builder("IsEnabled failed: "), brickController.events);
				b1 = false;
			}
			return Boolean.toString(b1);
		}
		if (method.startsWith("IsMotorIdle", 4)) {
			String motor = method.substring(16);
			boolean b1;
			try {
				int port = motor.indexOf("") > -1 ? 1 : motor.indexOf("") > -1 ? 2 : 0;
				b1 = brickController.getOutputState(port).runState == 0;
			} catch (Exception ex) {
				StringUtils.reportError(ex, StringUtils.builder("IsMotorRunning failed: "), brickController.events);
				b1 = true;
			}
			return Boolean.toString(b1);
		}
		if (method.startsWith("RequestEnable", 4)) {
			ioioScript.startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 0);
			return null;
		}
		if (method.startsWith("IsPaired", 4)) {
			String addr = method.substring(13);
			boolean b1;
			try {
				b1 = brickController.bluetooth.isPaired(addr);
			} catch (Exception ex) {
				StringUtils.reportError(ex, StringUtils.builder("IsPaired failed: "), brickController.events);
				b1 = false;
			}
			return Boolean.toString(b1);
		}
		if (method.startsWith("GetCurrentProgram", 4)) {
			try {
				brickController.sendMessage(new byte[]{});
				byte[] reply = brickController.receiveMessage();
				if (reply[4] == 0) {
					StringBuffer buffer = new StringBuffer(new String(reply)).delete(0, 4);
					buffer.delete(buffer.indexOf(".") + 4, buffer.length());
					return buffer.toString();
				}
				return "";
			} catch (Exception ex) {
				StringUtils.reportError(ex, StringUtils.builder("GetCurrentProgram failed: "), brickController.events);
				return "";
			}
		}
		if (method.startsWith("StartProgram", 4)) {
			String name = method.substring(17);
			try {
				brickController.sendMessage(brickController.appendBytes(new byte[]{}, ByteCodec.toBytes(name)));
			} catch (Exception ex) {
				StringUtils.reportError(ex, StringUtils.builder("StartProgram failed: "), brickController.events);
			}
			return null;
		}
		if (method.startsWith("StopProgram", 4)) {
			try {
				brickController.sendMessage(new byte[]{});
				brickController.receiveMessage();
			} catch (Exception ex) {
				StringUtils.reportError(ex, StringUtils.builder("StopProgram failed: "), brickController.events);
			}
			return null;
		}
		if (method.startsWith("Stop", 4)) {
			brickController.stop(method.substring(9));
			return null;
		}
		if (method.startsWith("Brake", 4)) {
			brickController.brake(method.substring(10));
			return null;
		}
		if (method.startsWith("SetInvert", 4)) {
			brickController.inverted = parseBoolean(method.substring(14), false);
			return null;
		}
		if (method.startsWith("Beep", 4)) {
			String[] a1 = method.substring(9).split("\f");
			int n2 = a1.length;
			int i1 = (n2 > 0 ? parseRoundedInt(a1[0]) : 0);
			int i2 = (n2 > 1 ? parseRoundedInt(a1[1]) : 0);
			brickController.beep(i1, i2);
			return null;
		}
		if (method.startsWith("SetLampColor", 4)) {
			String[] a1 = method.substring(17).split("\f");
			int n2 = a1.length;
			int i1 = (n2 > 0) ? parseRoundedInt(a1[0]) : 0;
			var a2 = (n2 > 1) ? a1[1] : "";
			brickController.setLampColor(i1, a2);
			return null;
		}
		if (method.startsWith("PlaySoundFile", 4)) {
			String[] a1 = method.substring(18).split("\f");
			int n2 = a1.length;
			var a2 = (n2 > 0) ? a1[0] : "";
			var a3 = (n2 > 1) ? parseRoundedInt(a1[1]) : 0;
			brickController.playSoundFile(a2, a3);
			return null;
		}
		if (method.startsWith("ReadSoundSensor", 4)) {
			String[] a1 = method.substring(20).split("\f");
			int n2 = a1.length;
			int i1 = (n2 > 0) ? parseRoundedInt(a1[0]) : 0;
			var a2 = (n2 > 1) ? a1[1] : "";
			int i2 = brickController.readSoundSensor(i1, a2);
			return Integer.toString(i2);
		}
		if (method.startsWith("ReadColorSensor", 4)) {
			String[] a1 = method.substring(20).split("\f");
			int n2 = a1.length;
			int i1 = (n2 > 0) ? parseRoundedInt(a1[0]) : 0;
			var a2 = (n2 > 1) ? a1[1] : "";
			int i2 = brickController.readColorSensor(i1, a2);
			return Integer.toString(i2);
		}
		if (method.startsWith("ToColorName", 4)) {
			int i1 = parseRoundedInt(method.substring(16));
			return i1 == 1? "Black": i1 == 2? "Blue": i1 == 3? "Green": i1 == 4? "Yellow": i1 == 5? "Red": i1 == 6? "White": "";
		}
		if (method.startsWith("ReadLightSensor", 4)) {
			String[] a1 = method.substring(20).split("\f", -1);
			int n2 = a1.length;
			int i1 = parseRoundedInt(a1[0]);
			var a2 = toBoolean(a1[1]);
			return Integer.toString(brickController.readLightSensor(i1, a2 ? 1 : 0));
		}
		if (method.startsWith("ReadTouchSensor", 4)) {
			int i1 = parseRoundedInt(method.substring(20));
			int i2 = brickController.readTouchSensor(i1);
			return Integer.toString(i2);
		}
		if (method.startsWith("ReadDistanceSensor", 4)) {
			int i1 = parseRoundedInt(method.substring(23));
			int i2 = brickController.readDistanceSensor(i1);
			return Integer.toString(i2);
		}
		if (method.startsWith("FileFindFirst", 4)) {
			Object a2 = brickController.findFirstFile(method.substring(18));
			return registerObject(a2, false, webView);
		}
		if (method.startsWith("FileFindNext", 4)) {
			var b2 = Byte.parseByte(method.substring(17));
			Object a2 = brickController.findNextFile(b2);
			return registerObject(a2, false, webView);
		}
		return null;
	}

	public final void initEngine() {
		System.loadLibrary("");
		if (DebugFlags.enabled) Log.d("", "Creating V8 engine");
		v8 = new JsEngine();
		ScriptCallback prompt = new ScriptCallback() {};
		v8.g(prompt, "prompt");
		AlertCallback alert = new AlertCallback() {};
		v8.h(alert, "alert");
		AlertCallback confirm = new AlertCallback() {};
		v8.h(confirm, "");
		ScriptCallback setTimeout = new ScriptCallback() {};
		v8.g(setTimeout, "setTimeout");
		AlertCallback clearTimeout = new AlertCallback() {};
		v8.h(clearTimeout, "clearTimeout");
		ScriptCallback setInterval = new ScriptCallback() {};
		v8.g(setInterval, "setInterval");
		AlertCallback clearInterval = new AlertCallback() {};
		v8.h(clearInterval, "clearInterval");
		var console = new Console();
		var consoleObject = new V8ObjectWrapper(v8);
		// Attach the console object to the global scope
		V8Holder global = v8;
		global.runtime.n();
		global.checkReleased();
		Object lock = V8.k;
		if (consoleObject.equals(V8.m)) {
			V8 runtime = global.runtime;
			runtime.m(runtime.g, global.handle, "console");
		} else {
			V8 runtime = global.runtime;
			long runtimePtr = runtime.g;
			int globalHandle = global.handle;
			consoleObject.checkReleased();
			runtime.l(runtimePtr, globalHandle, "console", consoleObject.handle);
		}
		consoleObject.registerMethod(console, "log", "log", new Class[]{Object.class});
		consoleObject.registerMethod(console, "error", "error", new Class[]{String.class});
		consoleObject.registerMethod(console, "err", "err", new Class[]{String.class});
		consoleObject.release();
	}

	public boolean initialize(Context context, IOIOScript script, Object scriptService, WebView webView) {
		instance = this;
		this.context = context;
		this.ioioScript = script;
		this.webView = webView;
		layout = new ScriptController(context, script, (Service)scriptService, this);
		broadcastPrefix = AndroidUtils.getAppName(context);
		okLabel = context.getString(android.R.string.ok);
		cancelLabel = context.getString(android.R.string.cancel);
		if (scriptService instanceof ScriptService) {
			this.service = (ScriptService)scriptService;
			runningInService = true;
		}
		if (context.getPackageName().indexOf("com.lanrino.androidscript") == -1)
			appCommandMode = true;
		if (ioioScript != null && !ioioScript.isRemoteApp && !appCommandMode) localIde = true;
		if (ioioScript == null) {
			if (appCommandMode)
				appName2 = broadcastPrefix;
			else
				appName2 = AndroidUtils.getStringPref(this.context, "_CurApp", "", "spremote");
		}
		// License file holds a code derived from the device's android id
		if (!appCommandMode) {
			if (AndroidUtils.fileExists("/sdcard/DroidScript/.license.txt", IOIOScript.mainDirectory)) {
				var lic = AndroidUtils.readTextFile("/sdcard/DroidScript/.license.txt", IOIOScript.mainDirectory);
				var a4 = Settings.Secure.getString(this.context.getContentResolver(), "android_id");
				int a5 = IOIOScript.GetClock(Integer.parseInt(a4.substring(0, 7), 16));
				if (lic.contains(Integer.toString(a5)))
					licensed = true;
			}
		}
		try {
			String ver = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName.replace(',', '.');
			appVersion = AndroidUtils.parseFloatSafe(ver);
			var a3 = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			var a4 = a3[0].hashCode();
			counter = a4;
			// Reject builds not signed with the expected certificate
			if (!appCommandMode && a4 != 950538577) {
				showFatalDialog(fallbackHost, fallbackPort);
				return true;
			}
		} catch (Exception ex) {
			Log.e("", "Failed to get package info " + ex);
		}
		if (DebugFlags.enabled) Log.d("", StringUtils.builder("Version = ").append(appVersion).toString());
		try {
			String a3 = runShell("getprop ro.build.product", "", 0, 0);
			if (DebugFlags.enabled) Log.d("", "Product:" + a3);
			if (a3.contains("remix_x86"))
				isRemixOs = true;
			else if (a3.contains(""))
				isProductVariant = true;
			else if (a3.contains(""))
				autoFlush = true;
		} catch (Exception ex) {
			Log.e("", "Failed to get product info " + ex);
		}
		if (DebugFlags.enabled)
			StringUtils.logAppend(StringUtils.builder("OS Brand:"), Build.BRAND, "");
		isChromeOs = this.context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
		if (isChromeOs || Build.MODEL.contains("Chrome") || Build.MODEL.contains("PixelBook")) {
			isChromeOs = true;
		}
		debugBuild = AndroidUtils.assetExists(this.context.getAssets(), "/assets/sdcard/config.json", IOIOScript.mainDirectory);
		deviceName = AndroidUtils.getStringPref(this.context, "", "device", "spremote");
		var prefs = context.getSharedPreferences("spremote", Context.MODE_MULTI_PROCESS);
		var subs = prefs.getString("_Subscriptions", "");
		premium = (licensed || subs.contains("subs_premium"));
		if (forceV8 || (this.webView == null && scriptService == null && !headless)) initEngine();
		bridge = new JsBridge();
		if (!forceV8 && !headless) this.webView.addJavascriptInterface(bridge, "_bridge");
		webBridge = new WebBridge(context, layout);
		CookieSyncManager.createInstance(this.context);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		return false;
	}

}
