/*
 * Bridges script calls to Android. A ScriptController holds a Context, an optional IOIOScript
 * activity, an optional Service and a ChromeClient, and it turns string arguments and lowercased
 * option strings into intents, dialogs, views, file operations, locks, speech and network
 * requests. It returns results as plain strings, numbers or newly created objects. Results that
 * arrive later, such as speech completion, uploads and forwarded log text, go back to the script
 * as JavaScript events through fireEvent and fireEventInternal. fireEventInternal passes the event
 * to script.fireEvent while an activity is attached, and otherwise loads a javascript:_Run(...)
 * URL into chromeClient.webView. Picker and permission calls store their callback name and WebView
 * on script before starting the request, and the methods that dereference script work only while
 * an activity is attached.
 */
package unnamed;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Icon;
import android.hardware.usb.UsbManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.lanrino.droidscript.ScriptService;
import com.lanrino.ioioscript.AbsoluteLayoutIF;
import com.lanrino.ioioscript.AdViewIF;
import com.lanrino.ioioscript.ButtonIF;
import com.lanrino.ioioscript.CamView;
import com.lanrino.ioioscript.CardLayoutIF;
import com.lanrino.ioioscript.CheckBoxIF;
import com.lanrino.ioioscript.ChromeActivity;
import com.lanrino.ioioscript.ChromeClient;
import com.lanrino.ioioscript.CodeEditIF;
import com.lanrino.ioioscript.EditTextIF;
import com.lanrino.ioioscript.EventRunnable;
import com.lanrino.ioioscript.FrameLayoutIF;
import com.lanrino.ioioscript.GLViewIF;
import com.lanrino.ioioscript.IEvent;
import com.lanrino.ioioscript.IOIOScript;
import com.lanrino.ioioscript.ImageGridIF;
import com.lanrino.ioioscript.ImageViewIF;
import com.lanrino.ioioscript.LinearLayoutIF;
import com.lanrino.ioioscript.ListIF;
import com.lanrino.ioioscript.NewActivity;
import com.lanrino.ioioscript.PluginIF;
import com.lanrino.ioioscript.ScrollViewIF;
import com.lanrino.ioioscript.SeekBarIF;
import com.lanrino.ioioscript.SpinnerIF;
import com.lanrino.ioioscript.SwitchIF;
import com.lanrino.ioioscript.TabHostIF;
import com.lanrino.ioioscript.TextViewIF;
import com.lanrino.ioioscript.ToggleButtonIF;
import com.lanrino.ioioscript.TransActivity;
import com.lanrino.ioioscript.UserActivity;
import com.lanrino.ioioscript.VideoViewIF;
import com.lanrino.ioioscript.WebViewIF;
import com.tma.app1tma.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.ParameterMap;

/**
 * Implements IEvent so other components can raise script events through it, and the two
 * TextToSpeech listener interfaces so speak can defer talking until the engine reports it is
 * ready.
 */
public final class ScriptController implements IEvent, TextToSpeech.OnUtteranceCompletedListener, TextToSpeech.OnInitListener {
	/**
	 * Set by every constructor call, so it always refers to the most recently built controller;
	 * the static fireServiceEvent relies on it being set before any service event fires.
	 */
	public static ScriptController instance;
	/**
	 * Assigned only by startDebugServer and cleared by stopDebugServer, so it is null whenever no
	 * debug server is running.
	 */
	public WebServer2 webServer;
	/**
	 * Kept so showToast can cancel the toast still on screen before showing the next one.
	 */
	public Toast toast;
	/**
	 * At most one lock of each kind is held: acquireWifiLock and acquireWakeLock release the
	 * previous lock before replacing it.
	 */
	public WifiManager.WifiLock wifiLock;
	public PowerManager.WakeLock wakeLock;
	public TextToSpeech tts;
	public ChromeClient chromeClient = null;
	public IOIOScript script = null;
	public Service service = null;
	public Context context = null;
	/**
	 * Time in milliseconds of the last accepted toast; showToast drops any request that comes
	 * within 10 ms of it.
	 */
	public long lastToastTime = 0;
	/**
	 * logMessage returns at once when both flags are false, unless the message is internal; only
	 * debugLogging, not errorLogging, also enables the "Debug" broadcast.
	 */
	public boolean debugLogging = false;
	public boolean errorLogging = false;
	/**
	 * Bound to the looper of the thread that constructs the controller, so every task posted here
	 * runs on that thread.
	 */
	public Handler handler = new Handler();
	/**
	 * The event text is placed between these two strings unescaped: "OnStart()" becomes
	 * javascript:_Run("OnStart()"), so callers must escape any double quotes inside the event
	 * themselves, as uploadFile and logMessage do.
	 */
	public String jsRunPrefix = "javascript:_Run(\"";
	public String jsRunSuffix = "\")";
	/**
	 * Text waiting to be spoken once a newly created engine calls onInit.
	 */
	public String ttsText = "";
	/**
	 * Script function called with no arguments when an utterance finishes; null means no callback.
	 */
	public String ttsCallback = null;
	public String ttsStream = "";
	/**
	 * Locale and voice used to build the current engine; speak compares against them to decide
	 * whether the engine can be reused.
	 */
	public String ttsLocale = "";
	public String ttsVoice = "";
	/**
	 * The ringtone last started by playRingtone, kept so a call with an unknown type can stop it.
	 */
	public Ringtone ringtone = null;

	/**
	 * script is null when the controller runs inside a service; methods that use script then only
	 * work through their service branches.
	 */
	public ScriptController(Context context, IOIOScript script, Service service, ChromeClient chromeClient) {
		this.context = context;
		this.script = script;
		this.service = service;
		this.chromeClient = chromeClient;
		instance = this;
	}

	/**
	 * Builds an Intent from script strings, skipping each null argument. A class name is used only
	 * together with a package name; a package alone just restricts resolution. categories is added
	 * as a single category and is not split on commas.
	 */
	public final Intent buildIntent(String packageName, String className, String action, String categories, String dataUri, String type, String extras) throws JSONException {
		Intent intent = new Intent();
		if (packageName != null && className != null) {
			ComponentName cn = new ComponentName(packageName, className);
			intent.setComponent(cn);
		}
		else if (packageName != null) {
			intent.setPackage(packageName);
		}
		if (dataUri != null) {
			intent.setData(Uri.parse(dataUri));
		}
		if (type != null) {
			intent.setType(type);
		}
		if (action != null) {
			intent.setAction(action);
		}
		if (categories != null) {
			intent.addCategory(categories);
		}
		// extras is a JSON array string; an entry missing name, type or value makes getString
		// throw JSONException to the caller.
		if (extras != null) {
			// each extra is {name: '', type: '', value: ''}
			JSONArray arrExtras = new JSONArray(extras);
			for (int i = 0; i < arrExtras.length(); i++) {
				JSONObject jsx = arrExtras.getJSONObject(i);
				String name = jsx.getString("name");
				// Reuses the type parameter for the extra's kind; the intent's MIME type was
				// already applied above, so overwriting it does not change the intent.
				type = jsx.getString("type");
				String value = jsx.getString("value");
				// Lowercased so "Int" and "INT" both match; an unrecognised type adds nothing and
				// raises no error.
				type = type.toLowerCase(Locale.ROOT);
				if (DebugFlags.enabled) Log.d("Nxt", "Adding extra: " + name + " " + type + " " + value);
				if (type.equals("string")) {
					intent.putExtra(name, value);
				}
				else if (type.equals("float")) {
					intent.putExtra(name, AndroidUtils.toFloat(value));
				}
				else if (type.equals("int")) {
					intent.putExtra(name, AndroidUtils.toRoundedInt(value));
				}
				else if (type.equals("long")) {
					// Parsed as a double and rounded, so "2.6" gives 3; text that fails to parse
					// leaves 0.
					long longValue = 0L;
					try {
						longValue = Math.round(Double.parseDouble(value));
					} catch (Exception e) { }
					intent.putExtra(name, longValue);
				}
				else if (type.equals("bool")) {
					intent.putExtra(name, AndroidUtils.toBoolean(value));
				}
				else if (type.equals("list")) {
					// Splits on commas into a String[] with no trimming: "a, b" gives {"a", " b"}.
					intent.putExtra(name, value.split(","));
				}
				else if (type.equals("file")) {
					intent.putExtra(name, Uri.parse("file://" + value));
				}
				else if (type.equals("keydown")) {
					// value is the key code, rounded to an int before the KeyEvent is built.
					KeyEvent k = new KeyEvent(KeyEvent.ACTION_DOWN, AndroidUtils.toRoundedInt(value));
					intent.putExtra(name, k);
				}
				else if (type.equals("keyup")) {
					KeyEvent k = new KeyEvent(KeyEvent.ACTION_UP, AndroidUtils.toRoundedInt(value));
					intent.putExtra(name, k);
				}
			}
		}
		return intent;
	}

	/**
	 * Fires immediately (interval 0) into chromeClient.backWebView.
	 */
	public void fireEvent(String event) {
		fireEventInternal(event, 0, chromeClient.backWebView, true);
	}

	/**
	 * Does nothing unless the service singleton exists; each registered client receives the same
	 * Bundle with cmd "msg" and the text under "msg".
	 */
	public void sendToClients(String txt) {
		if (ScriptService.instance != null) {
			Bundle msgbundle = new Bundle();
			msgbundle.putString("cmd", "msg");
			msgbundle.putString("msg", txt);
			ScriptService s = ScriptService.instance;
			for (ScriptService.RegisteredClient client : s.m_clients.values()) {
				Messenger messenger = client.messenger;
				try {
					if (DebugFlags.enabled) Log.d("Nxt", "Sending message to client");
					// what, arg1 and arg2 are all 0; clients read the payload from the Bundle.
					Message msg = Message.obtain(null, 0, 0, 0);
					msg.setData(msgbundle);
					messenger.send(msg);
				} catch (RemoteException e) {
					if (DebugFlags.enabled) Log.d("Nxt", "Removing dead client");
					s.m_clients.remove(Integer.valueOf(messenger.hashCode()));
				}
			}
		}
	}

	public void stopForeground() {
		// Depends on ScriptService.instance being set; true also removes the foreground
		// notification.
		ScriptService.instance.stopForeground(true);
	}

	@Override
	public void OnEvent(String event) {
		fireEventInternal(event, 0, chromeClient.backWebView, true);
	}

	/**
	 * index is a position in the SparseArray ordered by key, not a device id; an index at or past
	 * the size returns "".
	 */
	public String getControllerName(int index) {
		if (index < script.joystickStates.size()) {
			SparseArray<JoystickState> controllers = script.joystickStates;
			return controllers.get(controllers.keyAt(index)).device.getName();
		}
		return "";
	}

	/**
	 * Returns the state of one named control on the controller at position index. The name is
	 * lowercased and hyphens are removed, so "Thumb-Left" becomes "thumbleft". D-pad and button
	 * names map to key codes looked up in the controller's keys, "axisN" reads an axis value
	 * directly, and any other text is parsed as a raw key code.
	 */
	public float getControllerValue(int index, String name) {
		float value = 0.0F;
		if (index < script.joystickStates.size()) {
			SparseArray<JoystickState> controllers = script.joystickStates;
			JoystickState controller = controllers.get(controllers.keyAt(index));
			String key = name.toLowerCase().replace("-", "");
			SparseIntArray keys = controller.keys;
			int keyCode;
			if (key.equals("up")) { keyCode = KeyEvent.KEYCODE_DPAD_UP; }
			else if (key.equals("down")) { keyCode = KeyEvent.KEYCODE_DPAD_DOWN; }
			else if (key.equals("left")) { keyCode = KeyEvent.KEYCODE_DPAD_LEFT; }
			else if (key.equals("right")) { keyCode = KeyEvent.KEYCODE_DPAD_RIGHT; }
			else if (key.equals("center")) { keyCode = KeyEvent.KEYCODE_DPAD_CENTER; }
			else {
				// axis values are returned directly when the controller has that axis
				for (int axis = 0; axis < 10; axis++) {
					// Only axis0 to axis9 are checked, and only when the controller has that many
					// axes; "axis3" on a two-axis controller falls through to the raw key code
					// branch, where parsing fails, keyCode becomes 0 and the result is whatever
					// key 0 holds.
					if (key.equals("axis" + axis) && controller.axes.length > axis) {
						return controller.axisValues[axis];
					}
				}
				// "btn1" to "btn12" map to consecutive codes starting at KEYCODE_BUTTON_1, so
				// "btn3" becomes KEYCODE_BUTTON_1 + 2; any other "btn" name, such as "btn13",
				// returns 0.
				if (key.startsWith("btn")) {
					keyCode = -1;
					for (int button = 1; button <= 12; button++) {
						if (key.equals("btn" + button)) { keyCode = KeyEvent.KEYCODE_BUTTON_1 + button - 1; }
					}
					if (keyCode == -1) { return value; }
				}
				else if (key.equals("x")) { keyCode = KeyEvent.KEYCODE_BUTTON_X; }
				else if (key.equals("y")) { keyCode = KeyEvent.KEYCODE_BUTTON_Y; }
				else if (key.equals("z")) { keyCode = KeyEvent.KEYCODE_BUTTON_Z; }
				else if (key.equals("a")) { keyCode = KeyEvent.KEYCODE_BUTTON_A; }
				else if (key.equals("b")) { keyCode = KeyEvent.KEYCODE_BUTTON_B; }
				else if (key.equals("c")) { keyCode = KeyEvent.KEYCODE_BUTTON_C; }
				else if (key.equals("start")) { keyCode = KeyEvent.KEYCODE_BUTTON_START; }
				else if (key.equals("thumbleft")) { keyCode = KeyEvent.KEYCODE_BUTTON_THUMBL; }
				else if (key.equals("thumbright")) { keyCode = KeyEvent.KEYCODE_BUTTON_THUMBR; }
				else if (key.equals("l1")) { keyCode = KeyEvent.KEYCODE_BUTTON_L1; }
				else if (key.equals("r1")) { keyCode = KeyEvent.KEYCODE_BUTTON_R1; }
				else if (key.equals("l2")) { keyCode = KeyEvent.KEYCODE_BUTTON_L2; }
				else if (key.equals("r2")) { keyCode = KeyEvent.KEYCODE_BUTTON_R2; }
				else {
					// any other name is taken as a raw key code
					keyCode = 0;
					try {
						keyCode = (int) Math.round(Double.parseDouble(key));
					} catch (Exception e) { }
				}
			}
			// SparseIntArray.get returns 0 for a key that was never stored, so an untouched
			// control reads 0.
			value = keys.get(keyCode);
		}
		return value;
	}

	/**
	 * Builds JavaScript text that assigns every control state to _v, such as
	 * "_v={up:0.0,down:1.0,...}", with values cast to float so they print with a decimal point. It
	 * includes axes up to the controller's count (at most 10) and only buttons btn1 to btn9. An
	 * index out of range gives "{}" without the "_v=" assignment.
	 */
	public String getControllerState(int index) {
		if (index < script.joystickStates.size()) {
			SparseArray<JoystickState> controllers = script.joystickStates;
			JoystickState controller = controllers.get(controllers.keyAt(index));
			SparseIntArray keys = controller.keys;
			StringBuilder builder = new StringBuilder();
			builder.append("_v={");
			builder.append("up:").append((float) keys.get(KeyEvent.KEYCODE_DPAD_UP)).append(",");
			builder.append("down:").append((float) keys.get(KeyEvent.KEYCODE_DPAD_DOWN)).append(",");
			builder.append("left:").append((float) keys.get(KeyEvent.KEYCODE_DPAD_LEFT)).append(",");
			builder.append("right:").append((float) keys.get(KeyEvent.KEYCODE_DPAD_RIGHT)).append(",");
			builder.append("center:").append((float) keys.get(KeyEvent.KEYCODE_DPAD_CENTER)).append(",");
			for (int axis = 0; axis < controller.axes.length && axis < 10; axis++) {
				builder.append("axis").append(axis).append(":").append(controller.axisValues[axis]).append(",");
			}
			for (int button = 1; button <= 9; button++) {
				builder.append("btn").append(button).append(":").append((float) keys.get(KeyEvent.KEYCODE_BUTTON_1 + button - 1)).append(",");
			}
			builder.append("x:").append((float) keys.get(KeyEvent.KEYCODE_BUTTON_X)).append(",");
			builder.append("y:").append((float) keys.get(KeyEvent.KEYCODE_BUTTON_Y)).append(",");
			builder.append("z:").append((float) keys.get(KeyEvent.KEYCODE_BUTTON_Z)).append(",");
			builder.append("a:").append((float) keys.get(KeyEvent.KEYCODE_BUTTON_A)).append(",");
			builder.append("b:").append((float) keys.get(KeyEvent.KEYCODE_BUTTON_B)).append(",");
			builder.append("c:").append((float) keys.get(KeyEvent.KEYCODE_BUTTON_C)).append(",");
			builder.append("start:").append((float) keys.get(KeyEvent.KEYCODE_BUTTON_START)).append(",");
			builder.append("thumbleft:").append((float) keys.get(KeyEvent.KEYCODE_BUTTON_THUMBL)).append(",");
			builder.append("thumbright:").append((float) keys.get(KeyEvent.KEYCODE_BUTTON_THUMBR)).append(",");
			builder.append("l1:").append((float) keys.get(KeyEvent.KEYCODE_BUTTON_L1)).append(",");
			builder.append("r1:").append((float) keys.get(KeyEvent.KEYCODE_BUTTON_R1)).append(",");
			builder.append("l2:").append((float) keys.get(KeyEvent.KEYCODE_BUTTON_L2)).append(",");
			builder.append("r2:").append((float) keys.get(KeyEvent.KEYCODE_BUTTON_R2));
			return builder.append("}").toString();
		}
		return "{}";
	}

	/**
	 * Shows a borderless spinner dialog with optional text and replaces any dialog already held in
	 * script.scriptDialog. title is not shown: it acts as an option string, so it must not be
	 * null. A null text is treated as empty and a null theme as ChromeClient.darkTheme.
	 */
	public void showLoadingDialog(String text, String title, ThemeConfig darkTheme) {
		if (text == null) { text = ""; }
		if (darkTheme == null) {
			darkTheme = ChromeClient.darkTheme;
		}
		if (script.scriptDialog != null) {
			script.scriptDialog.dismiss();
		}
		// Unless the options ask for "nonmodal", touches are blocked until dismissDialog clears
		// IOIOScript.blockTouch.
		if (!title.toLowerCase(Locale.ROOT).contains("nonmodal")) {
			IOIOScript.blockTouch = true;
		}
		title = title.toLowerCase(Locale.ROOT);
		// Appends the theme's option words without a separator, so "nodim" plus "Solid" becomes
		// "nodimsolid", which still matches both substring tests below.
		title = title + (darkTheme.themeOptions != null ? darkTheme.themeOptions.toLowerCase(Locale.ROOT) : "");
		Dialog dialog = new Dialog(script, R.style.NewDialog);
		final boolean outsideClose = false;
		dialog.setTitle("");
		// outsideClose is always false, so back presses and outside taps never cancel the dialog.
		dialog.setCancelable(outsideClose);
		dialog.setOnCancelListener(null);

		LinearLayout frame = new LinearLayout(script);
		frame.setOrientation(LinearLayout.HORIZONTAL);
		frame.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
		frame.setGravity(Gravity.CENTER_VERTICAL);
		// 16 dip converted to pixels; at density 2 this is 32, giving padding 16,16,32,16 when
		// text is shown and 16 on all sides for a bare spinner.
		int pad = (int) AndroidUtils.toPixels(script, 16.0F, "dip");
		frame.setPadding(pad / 2, pad / 2, text.length() > 0 ? pad : pad / 2, pad / 2);
		ProgressBar bar = new ProgressBar(script);
		frame.addView(bar);
		// Theme colours apply only with the "solid" option, and a value of -1 or less means the
		// colour is unset.
		if (darkTheme.progressColor > -1 && title.contains("solid")) {
			bar.getIndeterminateDrawable().setColorFilter((int) darkTheme.progressColor, PorterDuff.Mode.MULTIPLY);
		}
		if (text.length() > 0) {
			TextView txt = new TextView(script);
			txt.setText(text);
			frame.addView(txt);
			if (darkTheme.textColor > -1 && title.contains("solid")) {
				txt.setTextColor((int) darkTheme.textColor);
			}
		}
		dialog.addContentView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Dimming stays only when the theme uses defaults and "nodim" is absent.
		boolean dim = darkTheme.useDefaults;
		if (!dim || title.contains("nodim")) {
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		// Clearing FLAG_NOT_TOUCH_MODAL keeps touches outside the dialog from reaching the windows
		// behind it, unless "notouchmodal" asks otherwise.
		if (!title.contains("notouchmodal")) {
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		}
		if (darkTheme.backColor > -1 && title.contains("solid")) {
			int color = (int) darkTheme.backColor;
			if (darkTheme.squareCorners) {
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(color));
			}
			else {
				// The corner radius always comes from ChromeClient.darkTheme, even when a
				// different ThemeConfig was passed in.
				float radius = AndroidUtils.dpToPx(ChromeClient.darkTheme.cornerRadius, script);
				dialog.getWindow().setBackgroundDrawable(ByteCodec.createRoundedDrawable(color, radius));
			}
		}
		// The dialog window is made non-focusable, so it does not take input focus from the
		// activity.
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		dialog.show();
		// Stored so that a later showLoadingDialog or dismissDialog can dismiss this dialog.
		script.scriptDialog = dialog;
	}

	/**
	 * Requests access named by val, which is lowercased first. "extsdcard" or "external" opens the
	 * document-tree picker with request code 33. "overlay" opens the overlay settings screen only
	 * on API 23+ and only when not yet granted. "usb:N" asks for USB device permission. Any other
	 * text is a comma list of permission groups requested with code 83.
	 */
	public void requestPermissions(String val, String callback, WebView webView) {
		int version = Build.VERSION.SDK_INT;
		val = val.toLowerCase(Locale.ROOT);
		if (val.equals("extsdcard") || val.equals("external")) {
			// The callback and its WebView are stored on script before the picker starts.
			script.requestCallbackName = callback;
			script.callbackWebView = webView;
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			script.startActivityForResult(intent, 33);
		}
		else if (val.equals("overlay")) {
			if (version >= Build.VERSION_CODES.M) {
				if (!Settings.canDrawOverlays(context)) {
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
					// In service mode there is no activity to return a result to, so the settings
					// screen is started plainly.
					if (script == null) {
						context.startActivity(intent);
					}
					else {
						script.startActivityForResult(intent, 13);
					}
				}
			}
		}
		else if (val.contains("usb:")) {
			// Takes everything after the first four characters: "usb:2" gives port 2, and text
			// that cannot be parsed leaves -1 for the prober.
			String portNum = val.substring(4);
			int portnum = -1;
			try { portnum = (int) Math.round(Double.parseDouble(portNum)); } catch (Exception e) { }
			if (DebugFlags.enabled) {
				Log.d("Nxt", "Getting USB permission...");
			}
			UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager, portnum);
			if (drivers.isEmpty()) {
				if (DebugFlags.enabled) {
					Log.d("Nxt", "No USB devices found!");
				}
			}
			else {
				// Only the first driver found is asked for permission; the answer comes back as a
				// broadcast with action "USB_PERMISSION".
				UsbSerialDriver driver = drivers.get(0);
				if (!manager.hasPermission(driver.getDevice())) {
					PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent("USB_PERMISSION"), 0);
					manager.requestPermission(driver.getDevice(), pi);
				}
			}
		}
		else {
			// Below API 23 this returns without storing or calling the callback.
			if (version < Build.VERSION_CODES.M) {
				return;
			}
			ArrayList<String> permissions = new ArrayList<String>();
			String vals[] = val.split(",");
			for (int i = 0; i < vals.length; i++) {
				String pname;
				// Some groups add several permissions: "camera,sms" yields [CAMERA, SEND_SMS,
				// RECEIVE_SMS] and "phone" adds three. Unknown names are skipped, so a list of
				// only unknown names still makes a request with an empty array.
				if (vals[i].equals("storage")) { pname = Manifest.permission.WRITE_EXTERNAL_STORAGE; }
				else if (vals[i].equals("media")) { pname = Manifest.permission.ACCESS_MEDIA_LOCATION; }
				else if (vals[i].equals("camera")) { pname = Manifest.permission.CAMERA; }
				else if (vals[i].equals("sms")) { permissions.add(Manifest.permission.SEND_SMS); pname = Manifest.permission.RECEIVE_SMS; }
				else if (vals[i].equals("location")) { pname = Manifest.permission.ACCESS_FINE_LOCATION; }
				else if (vals[i].equals("contacts")) { pname = Manifest.permission.READ_CONTACTS; }
				else if (vals[i].equals("record")) { pname = Manifest.permission.RECORD_AUDIO; }
				else if (vals[i].equals("body")) { pname = Manifest.permission.BODY_SENSORS; }
				else if (vals[i].equals("phone")) { permissions.add(Manifest.permission.CALL_PHONE); permissions.add(Manifest.permission.READ_PHONE_STATE); pname = Manifest.permission.ACCESS_COARSE_LOCATION; }
				else if (vals[i].equals("accounts")) { pname = Manifest.permission.GET_ACCOUNTS; }
				else if (vals[i].equals("calendar")) { permissions.add(Manifest.permission.READ_CALENDAR); pname = Manifest.permission.WRITE_CALENDAR; }
				else { continue; }
				permissions.add(pname);
			}
			script.requestCallbackName = callback;
			script.callbackWebView = webView;
			vals = permissions.toArray(new String[0]);
			ActivityCompat.requestPermissions(script, vals, 83);
		}
	}

	/**
	 * Puts a launcher shortcut on the home screen that opens the script file at the given path. On
	 * API 26+ it is a pinned shortcut whose id and labels are the title; older versions send the
	 * INSTALL_SHORTCUT broadcast instead. Both paths build the same launch intent, and pinOrIntent
	 * must not be null.
	 */
	public void createShortcut(String title, String icon, String file, String pinOrIntent) throws Exception {
		String iconPath = AndroidUtils.mapPath(icon, IOIOScript.mainDir);
		Bitmap bmp = null;
		// An icon is loaded only when the path maps to a non-null path; otherwise the shortcut has
		// no icon.
		if (iconPath != null) {
			bmp = AndroidUtils.loadBitmapDrawable(context, iconPath, IOIOScript.mainDir).getBitmap();
		}
		Context appctx = context;
		String options = pinOrIntent.toLowerCase(Locale.ROOT);
		String path = AndroidUtils.mapPath(file, IOIOScript.mainDir);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ShortcutInfo.Builder shortcut = new ShortcutInfo.Builder(appctx, title);
			shortcut.setShortLabel(title);
			shortcut.setLongLabel(title);
			if (bmp != null) {
				// The icon is scaled to 140 by 140 pixels whatever its source size.
				Bitmap bmp2 = Bitmap.createScaledBitmap(bmp, 140, 140, true);
				Icon shortIcon = Icon.createWithBitmap(bmp2);
				shortcut.setIcon(shortIcon);
			}
			Intent intent = null;
			// Options containing "transparent" open TransActivity, all others NewActivity; the
			// lowercased options travel in "app_options" next to the mapped file in "app_file".
			if (options.contains("transparent")) {
				intent = new Intent(appctx, TransActivity.class);
			}
			else {
				intent = new Intent(appctx, NewActivity.class);
			}
			intent.setAction(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("app_file", path);
			intent.putExtra("app_options", options);
			shortcut.setIntent(intent);
			ShortcutInfo shortcutinfo = shortcut.build();
			ShortcutManager sm = appctx.getSystemService(ShortcutManager.class);
			sm.requestPinShortcut(shortcutinfo, null);
		}
		else
		{
			Intent intent = null;
			if (options.contains("transparent")) {
				intent = new Intent(appctx, TransActivity.class);
			}
			else {
				intent = new Intent(appctx, NewActivity.class);
			}
			intent.setAction(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("app_file", path);
			intent.putExtra("app_options", options);
			//Create a short cut.
			Intent shortcutIntent = new Intent();
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
			if (bmp != null) {
				Bitmap bmp2 = Bitmap.createScaledBitmap(bmp, 140, 140, true);
				shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bmp2);
			}
			shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			appctx.sendBroadcast(shortcutIntent);
		}
	}

	public void acquireFullWakeLock() {
		// "full,unlock" selects a full wake lock and also disables the keyguard (see
		// acquireWakeLock).
		acquireWakeLock("full,unlock");
		WakeLockRelease task = new WakeLockRelease(this);
		// Runs on the constructing thread's handler; a later acquireWakeLock call before the delay
		// ends has already replaced wakeLock by then.
		handler.postDelayed(task, 7000);  // release after 7 seconds
	}

	public void hideKeyboard() {
		if (DebugFlags.enabled) Log.d("Nxt", "Hiding keyboard");
		InputMethodManager imm = (InputMethodManager) script.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token of script.mainLayout is used, so this needs an attached activity.
		imm.hideSoftInputFromWindow(script.mainLayout.getApplicationWindowToken(), 0);
	}

	/**
	 * Creates one tab per comma-separated name and gives each tab its own LinearLayout in
	 * tabViews, keyed by the tab name. Only the first name is recorded in tabName, and the tab
	 * host itself supplies tab content through setContent.
	 */
	public Object createTabHost(String name, String options) {
		TabHostIF tabHost = new TabHostIF(context, options);
		String[] tabs = name.split(",");
		for (int i = 0; i < tabs.length; i++) {
			String tabName = tabs[i];
			if (DebugFlags.enabled) Log.d("Nxt", "AddTab");
			if (tabHost.tabName == null) {
				tabHost.tabName = tabName;
			}
			LinearLayout layout = new LinearLayout(tabHost.context);
			// The layout options are read from tabHost.options as that object stores them.
			if (tabHost.options.indexOf("vertical") > -1) {
				layout.setOrientation(LinearLayout.VERTICAL);
			}
			if (tabHost.options.indexOf("center") > -1) {
				layout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
			}
			tabHost.tabViews.put(tabName, layout);
			TabHost.TabSpec spec = tabHost.newTabSpec(tabName);
			spec.setIndicator(tabName);
			spec.setContent(tabHost);
			tabHost.addTab(spec);
		}
		return tabHost;
	}

	public void evaluateJs(String target, String code) {
		// Passes the code to ChromeClient.broadcastMessage under the given target name, with true
		// as the final flag.
		chromeClient.broadcastMessage(target, code, true);
	}

	/**
	 * Sends an HTTP request to host ip and path dir and reports through an HttpRequestCallback.
	 * text and postHeaders are '|'-separated pairs, split on '=' or, when '~' occurs, on '~' with
	 * a limit of two parts: "name=Bob|expr~a=b" gives name=Bob and expr=a=b, and a pair with no
	 * delimiter gets "". charset must not be null.
	 */
	public void httpRequest(String type, String ip, String dir, String text, final String callback, String postHeaders, final String charset) throws Exception {
		CookieHttpClient hc = new CookieHttpClient(ip);
		ParameterMap params = null;
		// This test runs before type is lowercased, so "JSON" still builds the parameter map but
		// later matches the json branch, which does not use it.
		if (!type.equals("json")) {
			params = new ParameterMap();
			if (text != null && text.length() > 0) {
				String[] tvpairs = text.split("\\|");
				for (int i = 0; i < tvpairs.length; i++) {
					String delim = "=";
					if (tvpairs[i].contains("~")) { delim = "~"; }
					String[] pair = tvpairs[i].split(delim, 2);
					String name = pair[0];
					String value = pair.length > 1 ? pair[1] : "";
					params.put(name, value);
				}
			}
		}
		if (postHeaders != null && postHeaders.length() > 0) {
			String[] tvpairs = postHeaders.split("\\|");
			for (int i = 0; i < tvpairs.length; i++) {
				String delim = "=";
				if (tvpairs[i].contains("~")) { delim = "~"; }
				String[] pair = tvpairs[i].split(delim, 2);
				String name = pair[0];
				String value = pair.length > 1 ? pair[1] : "";
				hc.addHeader(name, value);
			}
		}
		// Up to 5 retries per request.
		hc.setMaxRetries(5);
		HttpRequestCallback hc2 = new HttpRequestCallback(this, callback, charset.toLowerCase(Locale.ROOT));
		type = type.toLowerCase(Locale.ROOT);
		if (type.equals("get")) {
			GetRequest req = new GetRequest(dir, params);
			hc.execute(req, hc2);
		}
		else if (type.equals("post")) {
			PostRequest req = new PostRequest(dir, params);
			hc.execute(req, hc2);
		}
		else if (type.equals("json")) {
			// The JSON body is text encoded with the platform default charset and sent with a
			// fixed UTF-8 content type and no parameters.
			byte[] body = text.getBytes();
			PostRequest req = new PostRequest(dir, null, "application/json;charset=UTF-8", body);
			hc.execute(req, hc2);
		}
		else if (type.equals("put")) {
			byte[] body = null;
			try {
				// Form-encodes the parameter map into the PUT body; UTF-8 is always supported, so
				// the catch does not run.
				body = params.urlEncode().getBytes("UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			PutRequest req = new PutRequest(dir, null, "application/x-www-form-urlencoded;charset=UTF-8", body);
			hc.execute(req, hc2);
		}
		else if (type.equals("delete")) {
			DeleteRequest req = new DeleteRequest(dir, params);
			hc.execute(req, hc2);
		}
		else if (type.equals("head")) {
			HeadRequest req = new HeadRequest(dir, params);
			hc.execute(req, hc2);
		}
		else {
			// An unknown type throws after the client and headers are set up, and nothing is sent.
			throw new Exception("Unknown HTTP request type");
		}
	}

	public void acquireScreenWakeLock() {
		// Unlike acquireFullWakeLock, "full" alone leaves the keyguard untouched.
		acquireWakeLock("full");
		WakeLockRelease task = new WakeLockRelease(this);
		handler.postDelayed(task, 7000);  // release after 7 seconds
	}

	/**
	 * Reports access state as a string. "extsdcard" or "external" returns the stored tree URI when
	 * a persisted write grant matches it exactly, otherwise "". "overlay" returns "yes" or "no".
	 * Other values are a comma list of groups: it returns the capitalised names of those still
	 * missing, "" when all are granted, and "" below API 23.
	 */
	public String checkPermissions(String val) {
		val = val.toLowerCase(Locale.ROOT);
		ArrayList<String> ar = new ArrayList<String>();

		if (val.equals("extsdcard") || val.equals("external")) {
			// The tree URI is read under key "_ExtUri" from the "spremote" preferences, opened in
			// multi-process mode.
			String uri = context.getSharedPreferences("spremote", Context.MODE_MULTI_PROCESS).getString("_ExtUri", "");
			if (DebugFlags.enabled) { Log.d("Nxt", "uri: " + uri); }
			List<UriPermission> up = context.getContentResolver().getPersistedUriPermissions();
			for (int i = 0; i < up.size(); i++) {
				if (DebugFlags.enabled) { Log.d("Nxt", "persisted: " + up.get(i).getUri().toString()); }
				Uri uri2 = up.get(i).getUri();
				if (uri2.toString().equals(uri) && up.get(i).isWritePermission()) {
					return uri;
				}
			}
			return "";
		}
		else if (val.equals("overlay")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
				return "no";
			}
			return "yes";
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return "";
		}
		// lists the requested permission groups that are not granted yet
		String perms[] = val.split(",");
		for (int i = 0; i < perms.length; i++) {
			// Each group lists once at most and multi-permission groups count as missing if any
			// member is: "camera,sms" with CAMERA granted and RECEIVE_SMS denied gives "SMS".
			// "location" here needs both fine and coarse location.
			if (perms[i].equals("storage") && isPermissionMissing(Manifest.permission.WRITE_EXTERNAL_STORAGE)) { ar.add("Storage"); }
			else if (perms[i].equals("media") && isPermissionMissing(Manifest.permission.ACCESS_MEDIA_LOCATION)) { ar.add("Media"); }
			else if (perms[i].equals("camera") && isPermissionMissing(Manifest.permission.CAMERA)) { ar.add("Camera"); }
			else if (perms[i].equals("sms") && (isPermissionMissing(Manifest.permission.SEND_SMS) || isPermissionMissing(Manifest.permission.RECEIVE_SMS))) { ar.add("SMS"); }
			else if (perms[i].equals("location") && (isPermissionMissing(Manifest.permission.ACCESS_FINE_LOCATION) || isPermissionMissing(Manifest.permission.ACCESS_COARSE_LOCATION))) { ar.add("Location"); }
			else if (perms[i].equals("contacts") && isPermissionMissing(Manifest.permission.READ_CONTACTS)) { ar.add("Contacts"); }
			else if (perms[i].equals("record") && isPermissionMissing(Manifest.permission.RECORD_AUDIO)) { ar.add("Record"); }
			else if (perms[i].equals("body") && isPermissionMissing(Manifest.permission.BODY_SENSORS)) { ar.add("Body"); }
			else if (perms[i].equals("phone") && (isPermissionMissing(Manifest.permission.CALL_PHONE) || isPermissionMissing(Manifest.permission.READ_PHONE_STATE) ||
					isPermissionMissing(Manifest.permission.ACCESS_COARSE_LOCATION))) { ar.add("Phone"); }
			else if (perms[i].equals("accounts") && isPermissionMissing(Manifest.permission.GET_ACCOUNTS)) { ar.add("Accounts"); }
			else if (perms[i].equals("calendar") && (isPermissionMissing(Manifest.permission.READ_CALENDAR) || isPermissionMissing(Manifest.permission.WRITE_CALENDAR))) { ar.add("Calendar"); }
		}
		return TextUtils.join(",", ar);
	}

	/**
	 * Writes text to file through AndroidUtils.writeFile. A writeMode containing "encrypt" first
	 * replaces the text with Base64 of its AES/ECB encryption under a 16-byte key, the MD5 of
	 * encodeFileName(file), so the key depends only on the file's name and the clock value derived
	 * from its length. "encrypt" is then removed from the mode, so "appendencrypt" writes with
	 * "append".
	 */
	public void encryptAndSave(String file, String text, String writeMode, String filter) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// JavaScript's undefined arrives as the string "undefined" and is treated as an empty
		// mode.
		if (writeMode == null || writeMode.equals("undefined")) { writeMode = ""; }
		if (writeMode.contains("encrypt")) {
			String pwd = "";
			pwd = pwd.toLowerCase();
			String pkg = encodeFileName(file);
			if (DebugFlags.enabled) Log.d("Nxt", "Encrypting...");
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(pkg.getBytes());
			byte encryptionKey[] = md.digest();
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			SecretKeySpec ks = new SecretKeySpec(encryptionKey, "AES");
			c.init(Cipher.ENCRYPT_MODE, ks);
			byte encvalue[] = c.doFinal(text.getBytes());
			// Flag 0 is Base64.DEFAULT, which inserts line breaks into long output; decryptAndSave
			// decodes with the same flag.
			text = Base64.encodeToString(encvalue, 0);
		}
		String writeMode2 = writeMode.replace("encrypt", "");
		AndroidUtils.writeFile(context, file, text, writeMode2, filter, IOIOScript.mainDir);
	}

	/**
	 * Shuts down what was started from this app. It broadcasts the "Back" action, waits 100 ms on
	 * the calling thread, kills the process whose PID is stored under "PID" in ipcDataMap, stops
	 * the script service by its explicit component name and cancels all scheduled jobs. Unless
	 * keepWallpaper is set, it also sends "kill" over the local socket "DsLocalSock".
	 */
	public void stopChildProcesses(boolean keepWallpaper) {
		IOIOScript.currentInstance.chromeClient.broadcastMessage("Action", "Back", true);
		// Synchronous sleep, so the caller is blocked for the whole pause.
		sleep(0.1F, false);
		String pid = script.ipcDataMap.get("PID");
		if (pid != null) {
			if (DebugFlags.enabled) Log.d("Nxt", "Killing child process " + pid);
			android.os.Process.killProcess(AndroidUtils.toRoundedInt(pid));
		}
		String svcPid = AndroidUtils.getStringPref(context, "_PID_Svc", "", "spremote");
		if (svcPid != null) {
			if (DebugFlags.enabled) Log.d("Nxt", "Stopping child service " + svcPid);
			Intent intent = new Intent();
			intent.setClassName("com.lanrino.androidscriptfree", "com.lanrino.droidscript.ScriptService");
			context.stopService(intent);
		}
		context.getSystemService(JobScheduler.class).cancelAll();
		if (!keepWallpaper) {
			String wallPid = AndroidUtils.getStringPref(context, "_PID_Wall", "", "spremote");
			if (wallPid != null) {
				if (DebugFlags.enabled) Log.d("Nxt", "Stopping wallpaper service " + wallPid);
				LocalSocket socket = new LocalSocket();
				try {
					socket.connect(new LocalSocketAddress("DsLocalSock"));
					if (DebugFlags.enabled) Log.d("Nxt", "kill");
					socket.getOutputStream().write("kill".getBytes());
					socket.getOutputStream().close();
					socket.close();
				} catch (Exception e) {
					Log.e("Nxt", "LocalSockServ send error: ", e);
					// The socket is closed on failure too, and a close error is ignored.
					try { socket.close(); } catch (IOException e2) { }
				}
			}
		}
	}

	/**
	 * Returns a JSON-style array of quoted, escaped names in path, such as ["a.txt","b.js"].
	 * Options choose sorting, full paths, regex filters and files-only or folders-only listings. A
	 * folder is any name without a dot. The filter is a case-insensitive substring test unless
	 * "regex" is set, in which case the whole name must match. A limit of 0 means no limit.
	 */
	public String listFolder(String path, String filter, int limit, String options) {
		String opts = options.toLowerCase(Locale.ROOT);
		boolean alphaSort = opts.indexOf("alphasort") > -1;
		boolean fullPath = opts.indexOf("fullpath") > -1;
		boolean regex = opts.indexOf("regex") > -1;
		boolean filesOnly = opts.indexOf("files") > -1;
		boolean foldersOnly = opts.indexOf("folders") > -1;
		boolean project = opts.indexOf("project") > -1;
		// Listings restricted to files or to a filter also drop empty folders.
		boolean noEmpty = opts.indexOf("noempty") > -1 || filesOnly || (filter != null && filter.length() > 0);
		AssetManager assets = context.getAssets();
		String list = "";
		String realPath = AndroidUtils.mapPath(path, IOIOScript.mainDir);
		if (realPath.startsWith("/android_asset")) {
			try {
				if (ChromeClient.appCommandMode) {
					realPath = realPath.replace(" ", "_");
				}
				// substring(15) removes the "/android_asset/" prefix, so "/android_asset/img"
				// lists the asset folder "img".
				String[] files = assets.list(realPath.substring(15));
				if (alphaSort) {
					Arrays.sort(files);
				}
				if (limit == 0) {
					// 0 is turned into 1,000,000 so the loop's count test needs no special case.
					limit = 1000000;
				}
				int count = 0;
				list = "";
				for (int i = 0; i < files.length && count < limit; i++) {
					String name = files[i];
					String lower = name.toLowerCase(Locale.ROOT);
					// && binds tighter than ||, so a name passes when there is no filter, or when
					// it contains the filter without "regex", or when it fully matches with
					// "regex". For ["a.txt","img","b.js"] with filter "txt" only "a.txt" passes.
					if ((filter == null || filter.length() == 0 || !regex && lower.contains(filter.toLowerCase(Locale.ROOT)) || regex && name.matches(filter))
							&& (!filesOnly || name.contains(".")) && (!foldersOnly || !name.contains("."))) {
						// With noEmpty, a folder is listed only if its own asset listing has
						// entries; files are never looked up.
						if (noEmpty && !name.contains(".") && assets.list(realPath.substring(15) + "/" + name).length == 0) {
							continue;
						}
						if (fullPath) {
							name = realPath + "/" + name;
						}
						list = list + (list.length() > 0 ? "," : "") + "\"" + ByteCodec.escapeQuotes(name) + "\"";
						count++;
					}
				}
			} catch (Exception e) { }
		}
		else {
			list = AndroidUtils.listFiles2(realPath, filter, ",", Boolean.TRUE, limit, IOIOScript.mainDir,
					alphaSort, fullPath, regex, filesOnly, foldersOnly, noEmpty, project);
		}
		return "[" + list + "]";
	}

	/**
	 * A name containing '/' is taken as a full path; a bare name is resolved in the app's database
	 * folder. In both cases the "-journal" file next to it is also deleted.
	 */
	public void deleteDatabase(String dbname) {
		if (dbname.indexOf("/") > -1) {
			AndroidUtils.deleteFile(null, dbname, IOIOScript.mainDir);
			AndroidUtils.deleteFile(null, dbname + "-journal", IOIOScript.mainDir);
		}
		else {
			File f = script.appContext.getDatabasePath(dbname);
			AndroidUtils.deleteFile(null, f.getAbsolutePath(), IOIOScript.mainDir);
			AndroidUtils.deleteFile(null, f.getAbsolutePath() + "-journal", IOIOScript.mainDir);
		}
	}

	public void openFile(String path, String dataType, String viewerMenu) {
		if (DebugFlags.enabled) Log.d("Nxt", "OpenFile: " + path);
		path = AndroidUtils.mapPath(path, IOIOScript.mainDir);
		if (path.contains("file://")) {
			path = (path.replace("file://", ""));
		}
		File file = new File(path);
		Uri uri = Uri.fromFile(file);
		String resType = null;
		// The MIME type is chosen by substring tests on the whole lowercased path in the order
		// below, and the first match wins: "report.pdf.txt" gets application/pdf because ".pdf" is
		// tested before ".txt", and ".docx" is caught by the ".doc" test. A dataType passed in
		// skips all the tests.
		String extension = file.toString().toLowerCase(Locale.ROOT);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (dataType != null) {
			resType = dataType;
		}
		else if (extension.contains(".doc") || extension.contains(".docx")) {
			// Word document
			resType = "application/msword";
		} else if (extension.contains(".pdf")) {
			// PDF file
			resType = "application/pdf";
		} else if (extension.contains(".ppt") || extension.contains(".pptx")) {
			// Powerpoint file
			resType = "application/vnd.ms-powerpoint";
		} else if (extension.contains(".xls") || extension.contains(".xlsx")) {
			// Excel file
			resType = "application/vnd.ms-excel";
		} else if (extension.contains(".zip") || extension.contains(".rar")) {
			// Archive file
			resType = "application/zip";
		} else if (extension.contains(".rtf")) {
			// RTF file
			resType = "application/rtf";
		} else if (extension.contains(".wav") || extension.contains(".mp3")) {
			// Audio file
			resType = "audio/x-wav";
		} else if (extension.contains(".gif")) {
			// GIF file
			resType = "image/gif";
		} else if (extension.contains(".jpg") || extension.contains(".jpeg") || extension.contains(".png")) {
			// JPG file
			resType = "image/jpeg";
		} else if (extension.contains(".txt")) {
			// Text file
			resType = "text/plain";
		} else if (extension.contains(".3gp") || extension.contains(".mpg")
				|| extension.contains(".mpeg") || extension.contains(".mpe")
				|| extension.contains(".mp4") || extension.contains(".avi")) {
			// Video files
			resType = "video/*";
		} else if (extension.contains(".htm") || extension.contains(".html")) {
			// HTML/web file
			resType = "multipart/related";
		} else {
			resType = "*/*";
		}
		intent.setDataAndType(uri, resType);
		// A viewerMenu forces a chooser that uses it as the title; otherwise the system picks the
		// handler.
		if (viewerMenu != null) {
			context.startActivity(Intent.createChooser(intent, viewerMenu));
		}
		else {
			context.startActivity(intent);
		}
	}

	/**
	 * Runs JavaScript code in the script's engine by one of three routes. With a V8 engine
	 * present, an EventRunnable goes to ChromeClient's handler. Otherwise, if evaluateJavascript
	 * is available, the code runs in script.webView from this controller's handler. Failing that,
	 * a javascript: URL is loaded on the WebView's own thread.
	 */
	public void executeStatement(final String code) {
		if (DebugFlags.enabled) Log.d("Nxt", "Executing statement...");
		ChromeClient c = chromeClient;
		if (c.v8 != null) {
			EventRunnable runnable = new EventRunnable(c, code);
			c.handler.postDelayed(runnable, 0);
		}
		else {
			if (script.evaluateJavascriptMethod != null) {
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						script.webView.evaluateJavascript(code, null);
					}
				};
				handler.post(runnable);
			}
			else {
				script.webView.post(new Runnable() {    //need to run in UI thread
					@Override
					public void run() {
						script.webView.loadUrl("javascript:" + code);
					}
				});
			}
		}
	}

	/**
	 * Copies bundled assets, or in one case files, to dst. In app-command mode src is taken below
	 * the "user" asset folder: "Img" becomes "user/Img" and "" becomes "user". A remote app with a
	 * relative src copies from its folder on external storage with copyRecursive and returns
	 * early. Otherwise any "/Sys/" is removed and the assets are extracted.
	 */
	public void copyFiles(String src, String dst, boolean overwrite, String options, String filter) throws IOException {
		options = options.toLowerCase(Locale.ROOT);
		if (ChromeClient.appCommandMode) {
			src = (src.isEmpty() ? "user" : "user/" + src);
		}
		else {
			if (script.isRemoteApp && !src.startsWith("/")) {
				String srcPath = AndroidUtils.mapPath("/sdcard/" + IOIOScript.appName + "/" + chromeClient.appName2 + "/" + src, "");
				String dstPath = AndroidUtils.mapPath(dst, "");
				AndroidUtils.copyRecursive(new File(srcPath), new File(dstPath), overwrite, filter);
				return;
			}
			else {
				src = src.replace("/Sys/", "");
			}
		}
		AndroidUtils.extractAssets(context.getAssets(), src, dst, overwrite, false, "", options, filter);
	}

	/**
	 * Rewrites file with every literal occurrence of oldTerm replaced by newTerm, reading with
	 * options minus "decrypt". With "decrypt" in options and app-command or premium mode, the
	 * Base64 text is decrypted under the same file-name key as encryptAndSave, edited and written
	 * back encrypted with mode "encrypt", which becomes an empty write mode. Otherwise the text is
	 * edited as it is and written with the original options.
	 */
	public void decryptAndSave(String file, String oldTerm, String newTerm, String options) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		String readOptions = options.replace("decrypt", "");
		String data = AndroidUtils.readFileText(context.getAssets(), file, readOptions, IOIOScript.mainDir);
		if (options.contains("decrypt") && (ChromeClient.appCommandMode || ChromeClient.premium)) {
			String pwd = "";
			pwd = pwd.toLowerCase();
			String pkg = encodeFileName(file);
			if (DebugFlags.enabled) Log.d("Nxt", "Decrypting...");
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(pkg.getBytes());
			byte encryptionKey[] = md.digest();
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5PADDING");
			SecretKeySpec ks = new SecretKeySpec(encryptionKey, "AES");
			c.init(Cipher.DECRYPT_MODE, ks);
			byte[] decoded = Base64.decode(data, Base64.DEFAULT);
			byte decvalue[] = c.doFinal(decoded);
			String str = new String(decvalue);
			str = str.replace(oldTerm, newTerm);
			encryptAndSave(file, str, "encrypt", null);
		}
		else {
			data = data.replace(oldTerm, newTerm);
			encryptAndSave(file, data, options, null);
		}
	}

	@Override
	public void OnEvent(String event, boolean delayed) {
		// delayed becomes an interval of 1 ms.
		fireEventInternal(event, delayed ? 1 : 0, chromeClient.backWebView, true);
	}

	@Override
	public void OnEvent(String event, boolean delayed, String broadcastTarget) {
		// broadcastTarget must be a key of ChromeClient.deviceMap whose entry data is a WebViewIF.
		fireEventInternal(event, delayed ? 1 : 0, (WebViewIF) ChromeClient.deviceMap.get(broadcastTarget).data, true);
	}

	public static void fireServiceEvent(String event, boolean delayed) {
		// Static entry point that uses the last constructed controller and ChromeClient.instance's
		// main WebView, not backWebView.
		instance.fireEventInternal(event, delayed ? 1 : 0, ChromeClient.instance.webView, true);
	}

	public Object createImageGrid(String list, float width, float height, int columns, int rows, int cacheMb, String options) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		// Without "px", width and height are fractions of the usable screen: 0.5 of 1080 gives 540
		// pixels. A value of -1 becomes -1080, fails the > -1 test and keeps MATCH_PARENT or
		// WRAP_CONTENT.
		if (options.indexOf("px") == -1) {
			width = IOIOScript.usableWidth * width;
			height = IOIOScript.usableHeight * height;
		}
		LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		if (width > -1.0F) { sp.width = (int) width; }
		if (height > -1.0F) { sp.height = (int) height; }
		// The grid receives the already-scaled sizes.
		GridView gv = new ImageGridIF(context, list, width, height, columns, rows, cacheMb, options);
		gv.setLayoutParams(sp);
		return gv;
	}

	public void finishActivity42() {
		// Finishes whichever activity this activity started with request code 42.
		script.finishActivity(42);
	}

	public void shareFile(String file, String subject, String text, String title) {
		String path = AndroidUtils.mapPath(file, IOIOScript.mainDir);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.setType("multipart/*");
		if (title != null) {
			context.startActivity(Intent.createChooser(intent, title));
		}
		else {
			context.startActivity(intent);
		}
	}

	public void shareImage(String file, String title) {
		String path = AndroidUtils.mapPath(file, IOIOScript.mainDir);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
		// Always declared image/jpeg, whatever the file's real format.
		intent.setType("image/jpeg");
		if (title != null) {
			context.startActivity(Intent.createChooser(intent, title));
		}
		else {
			context.startActivity(intent);
		}
	}

	/**
	 * The layout type is matched without regard to case; an unknown type returns null. Linear
	 * layouts are vertical unless the options contain "horizontal".
	 */
	public Object createLayout(String layoutType, String options) {
		options = options.toLowerCase(Locale.ROOT);
		ViewGroup v = null;
		if (layoutType.compareToIgnoreCase("absolute") == 0) {
			v = new AbsoluteLayoutIF(context, options);
		}
		else if (layoutType.compareToIgnoreCase("frame") == 0) {
			v = new FrameLayoutIF(context, options);
		}
		else if (layoutType.compareToIgnoreCase("card") == 0) {
			v = new CardLayoutIF(context, options);
		}
		else if (layoutType.compareToIgnoreCase("linear") == 0) {
			v = new LinearLayoutIF(context, options);
			((LinearLayout) v).setOrientation((options.indexOf("horizontal") > -1 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL));
		}
		return v;
	}

	public void startActivityIntent(String packageName, String className, String action, String categories, String dataUri, String type, String extras, String flags, String callback) throws JSONException
	{
		Intent intent = buildIntent(packageName, className, action, categories, dataUri, type, extras);
		String cleanFlags = (flags != null ? flags.toLowerCase(Locale.ROOT) : "");
		// ChromeClient.forceNewTask adds NEW_TASK even when flags do not ask for it.
		if (cleanFlags.indexOf("newtask") > -1 || ChromeClient.forceNewTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		if (cleanFlags.indexOf("cleartask") > -1) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		// "result" needs an attached activity: the callback is stored on script and the activity
		// is started with request code 66.
		if (cleanFlags.indexOf("result") > -1) {
			script.resultCallbackName = callback;
			int requestCode = 66;
			script.startActivityForResult(intent, requestCode);
		}
		else {
			context.startActivity(intent);
		}
	}

	public Object createListView(String name, float width, float height, String options, String options2) {
		// The list is created before the sizes are scaled; the scaling rule matches
		// createImageGrid.
		ListView lv = new ListIF(context, name, options, options2);
		if (options.indexOf("px") == -1) {
			width *= IOIOScript.usableWidth;
			height *= IOIOScript.usableHeight;
		}
		LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		if (width > -1.0F) { sp.width = (int) width; }
		if (height > -1.0F) { sp.height = (int) height; }
		lv.setLayoutParams(sp);
		return lv;
	}

	/**
	 * Single route by which events reach the script. With an activity, script.fireEvent gets the
	 * arguments. In service mode the event runs in chromeClient.webView, after interval
	 * milliseconds when positive, and only if chromeClient.scriptReady is true at that moment;
	 * otherwise the event is dropped. The webView argument is not used in service mode, and errors
	 * are logged, not thrown.
	 */
	public void fireEventInternal(final String event, int interval, WebView webView, boolean fireNow) {
		if (script != null) {
			script.fireEvent(event, interval, webView, false, fireNow);
			return;
		}
		try {
			if (DebugFlags.enabled) Log.d("Nxt", "Firing service event: " + event);
			if (interval > 0) {
				Runnable task = new Runnable() {
					@Override
					public void run() {
						if (chromeClient.scriptReady) {
							chromeClient.webView.loadUrl(jsRunPrefix + event + jsRunSuffix);
						}
					}
				};
				handler.postDelayed(task, interval);
			}
			else if (chromeClient.scriptReady) {
				chromeClient.webView.loadUrl(jsRunPrefix + event + jsRunSuffix);
			}
		} catch (Exception e) {
			Log.e("Nxt", "FireEvent failed!", e);
		}
	}

	public void sendmail(String recipient, String subject, String message, String attachment, String contentType, String opts) {
		opts = opts.toLowerCase(Locale.ROOT);
		boolean useSendTo = (attachment == null || opts.contains("sendto"));
		Intent i = new Intent((useSendTo ? Intent.ACTION_SENDTO : Intent.ACTION_SEND));
		i.setType((contentType == null) ? "message/rfc822" : contentType);
		if (useSendTo) {
			i.setData(Uri.parse("mailto:"));
		}
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, message);
		if (attachment != null) {
			i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + AndroidUtils.mapPath(attachment, IOIOScript.mainDir)));
		}
		try {
			// Needs an attached activity; when no mail app handles the intent, a short toast is
			// shown instead of an error.
			script.startActivity(Intent.createChooser(i, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(script, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	public Object createChoiceDialog(String title, String items, String options, ThemeConfig settings) throws Exception {
		ChoiceDialog dialog = new ChoiceDialog(context, title, items, settings, options);
		// "shownow" shows the dialog at once; otherwise the caller shows it later through the
		// returned object.
		if (options.toLowerCase(Locale.ROOT).contains("shownow")) {
			dialog.show();
		}
		return dialog;
	}

	public void callFunction(String id, String func, String params, int delay) {
		WebViewHolder entry = ChromeClient.deviceMap.get(id);
		// Builds a call into the script's _Call helper: id "btn1", func "OnTouch" and params
		// "true" give _Call('btn1',OnTouch,[true]). func and params are inserted as JavaScript
		// code, not as strings. The event runs in the WebView registered for id, or in backWebView
		// when id is unknown.
		fireEventInternal("_Call('" + id + "'," + func + ",[" + params + "])", delay,
				entry != null ? entry.webView : chromeClient.backWebView, true);
	}

	public Object createListDialog(String list, String title, String opts) {
		ListViewLauncher dialog = new ListViewLauncher(context, list, title, opts);
		// "shownow" opens the list immediately.
		if (opts.toLowerCase(Locale.ROOT).contains("shownow")) {
			dialog.openListView();
		}
		return dialog;
	}

	public void fireEvent(String event, boolean delayed) {
		fireEventInternal(event, delayed ? 1 : 0, chromeClient.backWebView, true);
	}

	public void shareText(String txt, String calltitle, String title) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, txt);
		// calltitle is sent as the subject; a non-null title wraps the intent in a chooser.
		intent.putExtra(Intent.EXTRA_SUBJECT, calltitle);
		intent.setType("text/plain");
		if (title != null) {
			context.startActivity(Intent.createChooser(intent, title));
		}
		else {
			context.startActivity(intent);
		}
	}

	public Object createLocationReceiver(String provider, String eventname) {
		return new LocationReceiver(context, this, provider, eventname);
	}

	public boolean isAssetAvailable(String file) {
		// True only for an asset that exists and that isDirectory2 reports as a directory, the
		// opposite test to assetExists below.
		return AndroidUtils.assetExists(context.getAssets(), file, IOIOScript.mainDir) && AndroidUtils.isDirectory2(file, IOIOScript.mainDir);
	}

	/**
	 * Sets, repeats or cancels an RTC_WAKEUP alarm at time, in wall-clock milliseconds (UTC), that
	 * broadcasts to AlarmReceiver with the intent text and id as extras. The id is also the
	 * PendingIntent request code, so each id is a separate alarm, a new call with the same id
	 * replaces its extras, and cancelling needs the same id.
	 */
	public void setAlarm(String type, int id, String intent, long time, long msecs, String options)
	{
		type = type.toLowerCase(Locale.ROOT);
		options = options.toLowerCase(Locale.ROOT);
		Calendar cal = Calendar.getInstance();
		if (DebugFlags.enabled) Log.d("Nxt", "cal.getTimeInMillis => " + cal.getTimeInMillis());
		Intent intentAlarm = new Intent();
		intentAlarm.setClassName(context.getPackageName(), "com.lanrino.ioioscript.AlarmReceiver");
		intentAlarm.putExtra("app_alarm", intent);
		intentAlarm.putExtra("app_alarm_id", id);
		intentAlarm.putExtra("app_alarm_ops", "app");
		// An attached remote app passes its own script path and options so the alarm can reopen
		// it.
		if (script != null) {
			if (script.isRemoteApp) {
				intentAlarm.putExtra("app_file", script.mainScriptPath);
				intentAlarm.putExtra("app_options", script.appOptions);
			}
		}
		else {
			// In service mode "app" records the current file from preferences (null in app-command
			// mode); otherwise the alarm is marked for the service.
			if (options.contains("app")) {
				intentAlarm.putExtra("app_file", ChromeClient.appCommandMode ? null : AndroidUtils.getStringPref(context, "_CurFile", "", "spremote"));
			} else { intentAlarm.putExtra("app_alarm_ops", "service"); }
		}
		if (DebugFlags.enabled) Log.d("Nxt", "Setting alarm for " + time + " ms UTC");
		PendingIntent pintentAlarm = PendingIntent.getBroadcast(context, id, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Substring tests in this order, so "reset" counts as "set". "exactidle" below API 23
		// still contains "exact" and falls back to setExact.
		if (type.indexOf("set") > -1) {
			if (options.contains("exactidle") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pintentAlarm);
			}
			else if (options.contains("exact")) {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pintentAlarm);
			}
			else {
				alarmManager.set(AlarmManager.RTC_WAKEUP, time, pintentAlarm);
			}
		}
		else if (type.indexOf("repeat") > -1) {
			// msecs is the repeat interval.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, msecs, pintentAlarm);
		}
		else if (type.indexOf("cancel") > -1) {
			alarmManager.cancel(pintentAlarm);
		}
	}

	public Object createMediaPlayer() {
		return new ScriptMediaPlayer(context, this);
	}

	public String getClipboardText() {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// Uses the legacy text ClipboardManager; an empty clipboard returns "".
		CharSequence clipText = clipboard.getText();
		return clipText != null ? clipText.toString() : "";
	}

	public void setClipboardText(String text)
	{
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(text);
	}

	public Object createMediaStore() {
		return new MediaStoreBridge(context, this);
	}

	public String getData(String name) {
		// ipcDataMap is also read by stopChildProcesses, which takes the "PID" entry as the
		// process to kill.
		String data = script.ipcDataMap.get(name);
		if (DebugFlags.enabled) Log.d("Nxt", "GetData: " + name + "->" + data);
		return data;
	}

	public void setData(String name, String value) {
		script.ipcDataMap.put(name, value);
	}

	public Object createNetClient(String protocol) {
		return new NetClient(context, this, protocol);
	}

	public String getDatabaseDir() {
		// Resolves the path of a database named "x" and strips "/x": "/data/data/pkg/databases/x"
		// becomes "/data/data/pkg/databases".
		return context.getDatabasePath("x").getAbsolutePath().replace("/x", "");
	}

	/**
	 * Sets the edge swipe zone of one drawer by reflection on DrawerLayout's private mLeftDragger
	 * or mRightDragger and that helper's mEdgeSize field. width is in pixels. If the fields are
	 * missing, the error is logged and nothing changes.
	 */
	public void setDrawerDragWidth(float width, boolean leftDrawer) {
		try {
			Field mDraggerField = script.drawerLayout.getClass().getDeclaredField(leftDrawer ? "mLeftDragger" : "mRightDragger");
			mDraggerField.setAccessible(true);
			ViewDragHelper dragHelper = (ViewDragHelper) mDraggerField.get(script.drawerLayout);
			Field mEdgeSizeField = dragHelper.getClass().getDeclaredField("mEdgeSize");
			mEdgeSizeField.setAccessible(true);
			mEdgeSizeField.getInt(dragHelper);
			mEdgeSizeField.setInt(dragHelper, (int) width);
		}
		catch (Exception ex) {
			Log.e("Nxt", "Failed to set drawer drag width!", ex);
		}
	}

	public Object createNotificationHelper(String eventname) {
		return new NotificationHelper(context, this, script, eventname);
	}

	public String getDisplayOrientation() {
		int rotation = script.getWindowManager().getDefaultDisplay().getOrientation();
		// Only ROTATION_90 counts as landscape; a display rotated 270 degrees reports "Portrait".
		return (rotation == Surface.ROTATION_90) ? "Landscape" : "Portrait";
	}

	public Object createBrickController() {
		// Returns null below API 5, parsing the SDK number from its string form.
		return Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR ? new BrickController(context, this) : null;
	}

	public int getScreenHeight() {
		return IOIOScript.usableHeight;
	}

	public void callService(String title, String text, String largeIcon, String smallIcon, String importance) throws Exception {
		// Requires the script service to be running, since its static instance is used directly.
		ScriptService.instance.showForegroundNotification(title, text, largeIcon, smallIcon, importance);
	}

	public Object createOptionsComponent(String options) {
		return new OverlayHost(context, options);
	}

	public int getScreenWidth() {
		return IOIOScript.usableWidth;
	}

	/**
	 * Rebuilds the menu as two parallel lists of equal length: "Open:icon1,Save" gives items
	 * [Open, Save] and options [icon1, ""]. Text after a second ':' is ignored.
	 */
	public void setMenu(String list, String icon) {
		script.menuSource = list;
		script.menuItems.clear();
		script.menuOptions.clear();
		String[] items = list.split(",");
		for (int i = 0; i < items.length; i++) {
			String[] parts = items[i].split(":");
			script.menuItems.add(parts[0].trim());
			if (parts.length > 1) {
				script.menuOptions.add(parts[1].trim());
			}
			else {
				script.menuOptions.add("");
			}
		}
	}

	public Object createPhoneStateMonitor(String eventname) {
		return new PhoneStateMonitor(context, this, eventname, "");
	}

	public String getDrawerStatus(String side) {
		if (side.toLowerCase(Locale.ROOT).contains("right")) {
			// Any side not containing "right" means the left drawer; "Sliding" means visible but
			// not fully open.
			return (script.drawerLayout.isDrawerOpen(script.rightDrawer) ? "Open" : (script.drawerLayout.isDrawerVisible(script.rightDrawer) ? "Sliding" : "Closed"));
		}
		else {
			return (script.drawerLayout.isDrawerOpen(script.leftDrawer) ? "Open" : (script.drawerLayout.isDrawerVisible(script.leftDrawer) ? "Sliding" : "Closed"));
		}
	}

	public void setOrientation(String orientation, String callback) {
		// When ChromeClient.lockOrientation is set, the request is ignored but the callback still
		// runs.
		if (!ChromeClient.lockOrientation) {
			int defRotation = script.getOrientationDegrees();
			// orient is computed only for the debug log and does not affect the result.
			boolean orient = false;
			int code = -1;
			if (orientation.compareToIgnoreCase("landscape") == 0) {
				orient = (defRotation == 270);
				code = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
			else if (orientation.compareToIgnoreCase("portrait") == 0) {
				orient = (defRotation == 0);
				code = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
			else if (orientation.compareToIgnoreCase("reverselandscape") == 0) {
				orient = (defRotation == 90);
				code = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
			else if (orientation.compareToIgnoreCase("reverseportrait") == 0) {
				orient = (defRotation == 180);
				code = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}
			if (DebugFlags.enabled) { Log.d("Nxt", "rotation:" + defRotation + "  orient:" + code + " nochange:" + orient); }
			// An unknown name leaves code at -1, which is SCREEN_ORIENTATION_UNSPECIFIED and lets
			// the system decide.
			script.setRequestedOrientation(code);
		}
		if (callback != null) {
			script.evaluateScript(callback + "()", 100, script.webView);
		}
	}

	public Object createControllerHelper() {
		return new PlayStoreBilling(context, this);
	}

	public String getEnvironmentVariable(String nameValue) {
		// Returns null when the variable is not set.
		return System.getenv(nameValue);
	}

	public void setScreenBrightness(float level) {
		WindowManager.LayoutParams layout = script.getWindow().getAttributes();
		// The level runs from 0 to 1, and a negative value restores the user's preferred
		// brightness.
		layout.screenBrightness = level;
		script.getWindow().setAttributes(layout);
	}

	@Override
	public void OnDebug(String txt) {
		debugLog(new String[]{txt}, false);
	}

	@Override
	public void OnError(String text) {
		// Passed as internal so warnings are delivered even with both logging flags off, and as
		// noQuotes so the debug overlay shows them in red.
		logMessage(new String[]{"WARNING: " + text}, true, true, 0, true);
	}

	@Override
	public void OnEvent(String event, int interval, WebView webView, boolean fireNow) {
		fireEventInternal(event, interval, webView, fireNow);
	}

	@Override
	public void OnEvent(String id, String eventName, String params) {
		// Both OnEvent overloads taking an id route to callFunction, with a delay of 0 or the one
		// given.
		callFunction(id, eventName, params, 0);
	}

	@Override
	public void OnEvent(String id, String eventName, String params, int delay) {
		callFunction(id, eventName, params, delay);
	}

	public Object createPlugin(String id, String options) throws ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException {
		return new PluginIF(context, this, chromeClient, id, ChromeClient.appCommandMode, options);
	}

	/**
	 * Builds the name that encryptAndSave and decryptAndSave hash into their key: the part after
	 * the last '/' followed by IOIOScript.GetClock(length × 12) in hex and then in decimal. For
	 * "a.txt" (length 5) GetClock(60) is used, and if it returned 255 the result would be
	 * "a.txtff255".
	 */
	public String encodeFileName(String file) {
		String fileonly = file.substring(file.lastIndexOf("/") + 1);
		int clock = IOIOScript.GetClock(fileonly.length() * 12);
		String fileonly2 = fileonly + Integer.toString(clock, 16) + clock;
		return fileonly2;
	}

	public void setTitle(final String title) {
		Runnable task = new Runnable() {  //need to run in UI thread
			@Override
			public void run() {
				script.setTitle(title);
			}
		};
		// Posted to script's handler so the title changes on the activity's thread.
		script.handler.post(task);
	}

	public Object createSmsController() {
		return new SmsController(context, this);
	}

	public void setAppLayoutVisible(boolean value) {
		LinearLayoutIF debugLayout = script.debugLayout;
		// The first call only creates the overlay and ignores value; later calls show or hide it.
		if (debugLayout == null) {
			script.createDebugOverlay();
		}
		else {
			IOIOScript.setVisibility(debugLayout, (value ? "show" : "hide"));
		}
	}

	public Object createScrollView(float width, float height, String options) {
		HorizontalScrollView sc = new ScrollViewIF(context, options);
		// Sizes are always fractions of the usable screen here, with no "px" option, and both must
		// be above -1 for either to apply.
		if (width > -1.0F && height > -1.0F) {
			sc.setLayoutParams(new LinearLayout.LayoutParams((int) (width * IOIOScript.usableWidth), (int) (height * IOIOScript.usableHeight)));
		}
		return sc;
	}

	public boolean showKeyboard(View v) {
		InputMethodManager mgr = (InputMethodManager) script.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(v, 0);
		// Always returns true, whatever the input method manager decides.
		return true;
	}

	public Object createSeekBar(float width, float height, String options) {
		SeekBarIF sb = new SeekBarIF(context, options);
		// The empty last argument passes no unit options, so sizing follows script.setViewSize's
		// default handling.
		script.setViewSize(sb, width, height, "");
		return sb;
	}

	public void showToast(String text, String duration) {
		duration = duration.toLowerCase(Locale.ROOT);
		// Requests within 10 ms of the last accepted toast are dropped, so a burst of calls shows
		// only the first.
		if (System.currentTimeMillis() - lastToastTime > 10) {
			lastToastTime = System.currentTimeMillis();
			if (toast != null) { toast.cancel(); }
			// Any duration without "short" gives the long length.
			int msgLength = (duration.indexOf("short") > -1 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
			toast = Toast.makeText(context, text, msgLength);
			if (script != null) {
				// With an activity attached, toasts sit near the top, a quarter of the screen
				// height down, unless "bottom" is requested.
				if (duration.indexOf("bottom") == -1) {
					toast.setGravity(Gravity.TOP, 0, IOIOScript.screenHeight / 4);
				}
			}
			toast.show();
		}
	}

	public Object createEventBridge(String name, String options) {
		return new SensorStreamer(context, this, name, options);
	}

	public String getConfigOrientation() {
		int orientation = script.getResources().getConfiguration().orientation;
		return (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) ? "Landscape" : "Portrait";
	}

	public Object createContentQuery(String name, String option, String card, String image) {
		return new ContentQuery(context, this, name, option, card, image);
	}

	public void showProgress(String text, float max, String options) {
		// The light theme is chosen when either the options or the global theme name contain
		// "light".
		boolean lightTheme = ((ChromeClient.darkTheme.theme != null)
				? options + "," + ChromeClient.darkTheme.theme
				: options).toLowerCase(Locale.ROOT).contains("light");
		if (script.progressDialog != null) {
			script.progressDialog.dismiss();
		}
		if (lightTheme) {
			script.progressDialog = new ProgressDialog(script, AlertDialog.THEME_HOLO_LIGHT);
		}
		else {
			script.progressDialog = new ProgressDialog(script);
		}
		// The dialog starts indeterminate and cannot be cancelled; setProgress later switches it
		// to a 0 to 100 scale.
		script.progressDialog.setIndeterminate(true);
		script.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		script.progressDialog.setMessage(text);
		script.progressDialog.setCancelable(false);
		script.progressDialog.setOwnerActivity(script);
		script.progressDialog.show();
		// max is applied as the current progress value, not as the maximum.
		script.progressDialog.setProgress((int) max);
	}

	public String getDirPath(String subdir, String location) {
		// "external" selects the app's external files folder, and anything else a private internal
		// folder created by getDir.
		File dir = (location.toLowerCase(Locale.ROOT).contains("external") ?
				context.getExternalFilesDir(subdir) : context.getDir(subdir, Context.MODE_PRIVATE));
		return dir.getAbsolutePath();
	}

	/**
	 * Launches a script file in a new task. A relative fileName is prefixed with
	 * IOIOScript.mainDir. Transparent apps need app-command or premium mode, or an exception is
	 * thrown. The activity is chosen from the mode and the runtime flags, and the file, mode and
	 * extras travel as "app_file", "app_options" and "app_intent".
	 */
	public void startApp(String fileName, String mode, String extras) throws Exception {
		if (fileName != null && !fileName.startsWith("/")) {
			fileName = IOIOScript.mainDir + fileName;
		}
		mode = mode.toLowerCase(Locale.ROOT);
		if (mode.contains("transparent") && !(ChromeClient.appCommandMode || ChromeClient.premium)) {
			throw new Exception("Transparent Apps are a Premium feature!");
		}
		Context context = this.context;
		Intent intent;
		if (fileName == null) {
			// With no file in app-command mode, the main activity class is started by name and
			// "app_file" is null.
			if (ChromeClient.appCommandMode) {
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setClassName(context.getPackageName(), "com.lanrino.androidscriptfree.AndroidScriptFree");
			}
			else {
				// Outside app-command mode a missing file means the current app's own main script.
				fileName = IOIOScript.mainDir + chromeClient.appName2 + ".js";
				if (mode.contains("transparent")) {
					intent = new Intent(context, TransActivity.class);
				}
				else {
					intent = new Intent(context, NewActivity.class);
				}
			}
		}
		else {
			if (IOIOScript.isChromium) {
				// Uses script as the context, so this path needs an attached activity.
				intent = new Intent(script, ChromeActivity.class);
			}
			else {
				// App-command mode and remote apps use UserActivity instead of NewActivity when
				// not transparent.
				boolean useMainActivity = ChromeClient.appCommandMode || (script != null && script.isRemoteApp);
				if (useMainActivity) {
					if (mode.contains("transparent")) {
						intent = new Intent(context, TransActivity.class);
					} else {
						intent = new Intent(context, UserActivity.class);
					}
				} else {
					if (mode.contains("transparent")) {
						intent = new Intent(context, TransActivity.class);
					} else {
						intent = new Intent(context, NewActivity.class);
					}
				}
			}
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("app_file", fileName);
		intent.putExtra("app_options", mode);
		intent.putExtra("app_intent", extras);
		context.startActivity(intent);
	}

	public Object createEventSource(String eventname) {
		return new SpeechRecognitionHandler(context, this, eventname);
	}

	public int getScreenHeight(String mode) {
		// "real" selects the full screen height; any other mode gives IOIOScript.screenHeight.
		return ((mode.toLowerCase(Locale.ROOT).contains("real")) ? IOIOScript.realScreenHeight : IOIOScript.screenHeight);
	}

	public void startService(String packageName, String className) {
		// Kept on script so stopService stops it; a second call replaces it, so only the last
		// service started can be stopped this way.
		script.deviceAdminIntent = new Intent();
		script.deviceAdminIntent.setClassName(packageName, className);
		script.startService(script.deviceAdminIntent);
	}

	public Object createSpinner(String items, float width, float height, String options) {
		SpinnerIF sp = new SpinnerIF(context, items, options);
		script.setViewSize(sp, width, height, "");
		return sp;
	}

	public int getScreenWidth(String mode) {
		return ((mode.toLowerCase(Locale.ROOT).contains("real")) ? IOIOScript.realScreenWidth : IOIOScript.screenWidth);
	}

	public void stopService() {
		script.stopService(script.deviceAdminIntent);
	}

	public Object createSwitch(String text, float width, float height, String options) {
		SwitchIF sw = new SwitchIF(context, text, options);
		script.setViewSize(sw, width, height, "");
		return sw;
	}

	public float getStatusBarHeight() {
		// The content view's top offset as a fraction of the usable height: 72 pixels of 1920
		// gives 0.0375.
		return (float) script.getWindow().findViewById(android.R.id.content).getTop() / IOIOScript.usableHeight;
	}

	/**
	 * Speaks text with the given pitch and rate. A new engine is built when none exists or the
	 * locale or voice changed; the text is then stored and spoken later from onInit. Otherwise the
	 * current engine speaks at once with QUEUE_FLUSH, cutting off any speech in progress. Null
	 * locale and voice count as "".
	 */
	public void speak(String text, float pitch, float rate, String callbackFunc, String streamName, String locale, String voiceName) {
		if (locale == null) { locale = ""; }
		if (voiceName == null) { voiceName = ""; }
		if (tts == null || !ttsLocale.equals(locale) || !ttsVoice.equals(voiceName)) {
			if (DebugFlags.enabled) Log.d("Nxt", "Checking for Text-To-Speech engine...");
			Intent checkIntent = new Intent();
			checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			ttsText = text;
			ttsCallback = callbackFunc;
			ttsStream = streamName;
			ttsLocale = locale;
			ttsVoice = voiceName;
			if (DebugFlags.enabled) Log.d("Nxt", "Creating Text-To-Speech engine");
			// The old engine is shut down before its replacement is created.
			if (tts != null) { tts.shutdown(); }
			// The three-argument constructor takes an engine package name, so voiceName selects
			// the engine.
			tts = (voiceName.length() == 0 ? new TextToSpeech(context, this) : new TextToSpeech(context, this, voiceName));
			tts.setPitch(pitch);
			tts.setSpeechRate(rate);
			tts.setOnUtteranceCompletedListener(this);
		} else {
			if (DebugFlags.enabled) Log.d("Nxt", "Doing Text-To-Speech...");
			ttsCallback = callbackFunc;
			tts.setPitch(pitch);
			tts.setSpeechRate(rate);
			tts.setOnUtteranceCompletedListener(this);
			HashMap<String, String> myHashAlarm = new HashMap<String, String>();
			myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AndroidUtils.getAudioStreamType(streamName, 1)));
			// The utterance id is what makes the engine call onUtteranceCompleted, which runs the
			// callback.
			myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "done");
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
		}
	}

	public Object createSynth(String eventname) {
		return new SynthClient(context, this, eventname);
	}

	/**
	 * Briefly sets the system screen-off timeout to one second so the screen goes off, then
	 * restores the old value (60000 if none was readable) after three seconds. Any wake lock is
	 * released first so it cannot keep the screen on. The restore runs on the controller's handler
	 * thread after the Timer fires.
	 */
	public void disableScreenTimeout() {
		if (wakeLock != null) { wakeLock.release(); }
		wakeLock = null;
		if (DebugFlags.enabled) Log.d("Nxt", "Changing screen timeout");
		final int oldTimeout = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1000);  // in milliseconds
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Runnable task = new Runnable() {  // needs to run in UI thread
					@Override
					public void run() {
						if (DebugFlags.enabled) Log.d("Nxt", "Restoring screen timeout");
						Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, oldTimeout);
					}
				};
				handler.post(task);
			}
		}, 3000);
	}

	public void openDrawer(ViewGroup v, String items, String side, float width, float swipeZone) {
		// width is a fraction used with setViewSize, and swipeZone a fraction of the usable width:
		// 0.1 of 1080 gives a 108-pixel edge zone.
		script.drawerWidth = width;
		if (side.toLowerCase(Locale.ROOT).contains("right")) {
			// The view is appended to the drawer frame, and the drawer is unlocked so it can be
			// swiped open.
			IOIOScript.addViewAtIndex(script.rightDrawer, v, -1);
			script.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, script.rightDrawer);
			if (width > -1.0F) {
				script.setViewSize(script.rightDrawer, width, 1.0f, "");
			}
			if (swipeZone > 0) { setDrawerDragWidth((int) (swipeZone * IOIOScript.usableWidth), false); }
		}
		else {
			IOIOScript.addViewAtIndex(script.leftDrawer, v, -1);
			script.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, script.leftDrawer);
			if (width > -1.0F) {
				script.setViewSize(script.leftDrawer, width, 1.0f, "");
			}
			if (swipeZone > 0) { setDrawerDragWidth((int) (swipeZone * IOIOScript.usableWidth), true); }
		}
	}

	public Object createProcess(String command, String envVars, String dir, String format) throws IOException {
		return new ProcessBridge(context, this, command, envVars, dir, format);
	}

	public void unlockDrawer(String side) {
		DrawerLayout dl;
		FrameLayout dr;
		if (side.toLowerCase(Locale.ROOT).contains("right")) {
			dl = script.drawerLayout;
			dr = script.rightDrawer;
		}
		else {
			dl = script.drawerLayout;
			dr = script.leftDrawer;
		}
		// Unlocking allows the drawer to be swiped open and closed again after lockDrawer or
		// hideDrawer.
		dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, dr);
	}

	public void addToLayout(ViewGroup v, String mode) {
		// Appends the view at the end of the main layout.
		IOIOScript.addViewAtIndex(script.mainLayout, v, -1);
	}

	public void dismissDialog() {
		if (script.scriptDialog != null) {
			script.scriptDialog.dismiss();
		}
		// Cleared even when no dialog exists, so touches are never left blocked by this flag.
		IOIOScript.blockTouch = false;
	}

	public void setProgress(float value) {
		ProgressDialog dialog = script.progressDialog;
		if (dialog != null) {
			// Switches to a determinate 0 to 100 scale: 42.7 shows as 42.
			dialog.setIndeterminate(false);
			dialog.setMax(100);
			dialog.setProgress((int) value);
		}
	}

	public void pushEvent(String text, String title, String callbackfunc, int delay) {
		script.showAlert(text, title, callbackfunc, delay);
	}

	public Object createTextView(String name, float width, float height, String options) {
		return new TextViewIF(context, name, width, height, options);
	}

	public void dismissProgress() {
		if (script.progressDialog != null) {
			script.progressDialog.dismiss();
		}
	}

	/**
	 * Uploads the mapped file as one multipart field on a new thread, then calls callback with a
	 * status of "ok" or "error", the path and the server's reply. The reply is sent as Base64 and
	 * rebuilt in JavaScript with atob, escape and decodeURIComponent, so any quotes or UTF-8 text
	 * it contains cannot break the surrounding _Run("...") string.
	 */
	public void uploadFile(final String url, String file, final String name, final String callback) {
		final String path = AndroidUtils.mapPath(file, IOIOScript.mainDir);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String response;
				String status;
				try {
					MultipartUploader uploader = new MultipartUploader(url, "UTF-8");
					uploader.addFile(name, new File(path));
					response = uploader.finish();
					status = "ok";
				} catch (Exception e) {
					OnError("UploadFile failed: " + e.toString());
					response = "";
					status = "error";
				}
				if (callback != null) {
					String respb64 = Base64.encodeToString(response.getBytes(), Base64.NO_WRAP);
					// The \\\" in the Java source produce \" in the event text, which stays an
					// escaped quote inside the quoted _Run argument.
					fireEvent(callback + "(\\\"" + status + "\\\",\\\"" + path + "\\\",decodeURIComponent(escape(atob(\\\"" + respb64 + "\\\"))))");
				}
			}
		}).start();
	}

	public Object createEditText(String value, float width, float height, String options) {
		EditTextIF et = new EditTextIF(context, options);
		et.setInitialText(value);
		script.setViewSize(et, width, height, "");
		return et;
	}

	/**
	 * Plays a comma-separated pattern of milliseconds once: "0,200,100,200" waits 0, vibrates 200,
	 * pauses 100 and vibrates 200. A token that is not a whole number throws
	 * NumberFormatException.
	 */
	public void vibrate2(String pattern)
	{
		String[] tokens = pattern.split(",");
		long[] pat = new long[tokens.length];
		for (int i = 0; i < tokens.length; i++) {
			pat[i] = Long.parseLong(tokens[i]);
		}
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(pat, -1);
	}

	public void sendBroadcast(String action, String category, String dataUri, String contentType, String extras, String options) throws JSONException
	{
		// The intent has no package or component, so every matching receiver may get it; "ordered"
		// sends it as an ordered broadcast with no required permission.
		Intent intent = buildIntent(null, null, action, category, dataUri, contentType, extras);
		String opts = options != null ? options.toLowerCase(Locale.ROOT) : "";
		if (opts.contains("ordered")) {
			context.sendOrderedBroadcast(intent, null);
		}
		else {
			context.sendBroadcast(intent);
		}
	}

	public Object createToggle(String name, float width, float height, String options) {
		ToggleButtonIF tb = new ToggleButtonIF(context, name, options);
		script.setViewSize(tb, width, height, "");
		return tb;
	}

	public boolean isBluetoothEnabled() {
		BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
		return bta.isEnabled();
	}

	public void discoverBtDevices(String filter, String onFound, String onComplete) {
		BluetoothLink2.startDiscovery(context, this, filter, onFound, onComplete);
	}

	public void pairBtDevice(String address, String callback) {
		BluetoothLink2.pairDevice(context, this, address, callback);
	}

	public void unpairBtDevice(String address, String callback) {
		BluetoothLink2.unpairDevice(context, this, address, callback);
	}

	public void sleep(float sec, boolean async) {
		// Seconds become whole milliseconds, so 0.1 gives 100. The async path delegates to
		// AndroidUtils.doEvents, and the other blocks the calling thread.
		int msecs = (int) (sec * 1000f);
		try {
			if (async) {
				AndroidUtils.doEvents(msecs);
			}
			else {
				Thread.sleep(msecs);
			}
		}
		catch (Exception ex) {
			Log.e("Nxt", "Wait failed!", ex);
		}
	}

	public void callPhone(String number) {
		Intent intent = new Intent(Intent.ACTION_CALL);
		// ACTION_CALL dials directly and needs the CALL_PHONE permission that the "phone" group
		// requests.
		intent.setData(Uri.parse("tel:" + number));
		script.startActivity(intent);
	}

	public Object createUsbSerial(int portNumber, int vid, int pid, int baudRate, int parity) throws IOException {
		return new UsbSerialConnection(context, this, portNumber, vid, pid, baudRate, parity);
	}

	public boolean isLandscape() {
		// Landscape is inferred from the real screen width being larger than the usable width.
		return (IOIOScript.realScreenWidth > IOIOScript.screenWidth);
	}

	public Object createVideoView(float width, float height, String options) {
		options = options.toLowerCase(Locale.ROOT);
		VideoView videoView = new VideoViewIF(context, script, options);
		// Both sizes must be above -1; without "px" they are fractions of the usable screen.
		if (width > -1.0F && height > -1.0F) {
			if (options.indexOf("px") == -1) {
				width *= IOIOScript.usableWidth;
				height *= IOIOScript.usableHeight;
			}
			videoView.setLayoutParams(new LinearLayout.LayoutParams((int) width, (int) height));
		}
		return videoView;
	}

	public boolean isScreenOn2() {
		return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
	}

	public void pickAccount(String callback, WebView webView) {
		script.accountCallbackName = callback;
		script.callbackWebView = webView;
		// The chooser is limited to the two account types listed, and the result comes back with
		// request code 71.
		Intent i = AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google", "com.google.android.legacyimap" }, false, null, null, null, null);
		script.startActivityForResult(i, 71);
	}

	public Object createImageBridge(String eventName) {
		return new ImageBridge(context, this, eventName);
	}

	/**
	 * Lists installed speech engines as a JSON array of label and name. It needs an engine already
	 * built by speak; without one the error is caught and "[]" returned. An engine that fails to
	 * serialise is skipped.
	 */
	public String getTtsEngines() {
		try {
			JSONArray ja = new JSONArray();
			List<TextToSpeech.EngineInfo> engines = tts.getEngines();
			int nengines = engines.size();
			for (int i = 0; i < nengines; i++) {
				TextToSpeech.EngineInfo ei = engines.get(i);
				try {
					JSONObject jo = new JSONObject();
					jo.put("label", ei.label);
					jo.put("name", ei.name);
					ja.put(jo);
				} catch (Exception e) {
				}
			}
			return ja.toString();
		}
		catch (Exception ex) {
			return "[]";
		}
	}

	public void pickContact(String type, String callback, WebView webView) {
		// An empty type falls back to the phone MIME type, which then matches neither name and is
		// passed through unchanged. "phone" and "email" map to their MIME types, and any other
		// text is used as the MIME type itself.
		if (type == null || type.length() == 0) { type = "vnd.android.cursor.dir/phone_v2"; }
		type = type.toLowerCase(Locale.ROOT);
		String mimeType = "";
		if (type.equals("phone")) { mimeType = "vnd.android.cursor.dir/phone_v2"; }
		else if (type.equals("email")) { mimeType = "vnd.android.cursor.dir/email_v2"; }
		else { mimeType = type; }
		script.contactCallbackName = callback;
		script.callbackWebView = webView;
		Intent i = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
		i.setType(mimeType);
		script.startActivityForResult(i, 79);
	}

	public Object createWebServer(int port, String rootDir) {
		return new WebServer(this, port, rootDir);
	}

	// The IDE's web server (WebServer2 on the app folder, the IDE's commands on /ide), which also
	// takes the debug text that webServer.send pushes, on the given port.
	public void startDebugServer(int port) throws Exception {
		webServer = new WebServer2(context, port);
		webServer.configure();
	}

	public void stopDebugServer() throws Exception {
		// Safe to call with no server running; the field is cleared either way.
		if (webServer != null) webServer.stopServer(true);
		webServer = null;
	}

	/**
	 * Kills pid unless it is 0, then polls the running-process list every millisecond until pid no
	 * longer appears, blocking the caller. A null list keeps the loop running, and only an
	 * exception ends the wait early.
	 */
	public void killProcessAndWait(int pid) {
		try {
			if (pid != 0) {
				if (DebugFlags.enabled) Log.d("Nxt", "Killing process: " + pid);
				android.os.Process.killProcess(pid);
			}
			ActivityManager am = (ActivityManager) script.getSystemService(Context.ACTIVITY_SERVICE);
			// wait until the process no longer shows up in the running list
			boolean running = true;
			while (running) {
				Thread.sleep(1L);
				List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
				if (processes != null) {
					running = false;
					for (int i = 0; i < processes.size(); i++) {
						if (processes.get(i).pid == pid) {
							running = true;
						}
					}
				}
			}
		} catch (Exception e) {
			if (DebugFlags.enabled) Log.d("Nxt", "Failed to kill process");
		}
	}

	public void pickFile(String title, String mimeType, String callback, String initialUri, WebView webView) {
		if (mimeType == null || mimeType.length() == 0) { mimeType = "*/*"; }
		script.fileCallbackName = callback;
		script.callbackWebView = webView;
		// With scoped storage, ACTION_OPEN_DOCUMENT is used; otherwise ACTION_GET_CONTENT.
		boolean scopedStorage = ChromeClient.scopedStorage;
		Intent intent = new Intent((scopedStorage ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT));
		if (initialUri == null) {
			intent.setType(mimeType);
		}
		else {
			// An initial URI is sent as the intent's data next to the MIME type.
			intent.setDataAndType(Uri.parse(initialUri), mimeType);
		}
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		Intent chooser = Intent.createChooser(intent, title);
		// Request code 78 is shared with pickImage, and both store their callback in
		// fileCallbackName.
		script.startActivityForResult(chooser, 78);
	}

	public Object createWebView(float width, float height, String options, int initialScale) {
		WebView wv = new WebViewIF(context, options, initialScale);
		if (width > -1.0F && height > -1.0F) {
			// Sizes are fractions of the usable screen, applied only when both are above -1.
			wv.setLayoutParams(new LinearLayout.LayoutParams((int) (width * IOIOScript.usableWidth), (int) (height * IOIOScript.usableHeight)));
		}
		return wv;
	}

	public void launchApp(String packageName, boolean silent) {
		try {
			// A package with no launch activity gives a null intent, so startActivity throws and
			// control reaches the catch.
			context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName));
		} catch (Exception e) {
			if (!silent) {
				// Unless silent, the store's details page for the package is opened instead.
				context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
			}
		}
	}

	public void pickImage(String type, String callback, WebView webView) {
		if (type == null || type.length() == 0) { type = "internal"; }
		type = type.toLowerCase(Locale.ROOT);
		script.fileCallbackName = callback;
		script.callbackWebView = webView;
		Intent intent;
		// Any type containing "internal", including the default, picks from internal storage
		// images; anything else picks from external storage.
		if (type.contains("internal")) {
			intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		}
		else {
			intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		script.startActivityForResult(intent, 78);
	}

	public Object createOptionsDialog(String name, String options, ThemeConfig opts) throws Exception {
		ConfirmDialog dialog = new ConfirmDialog(context, name, options, opts);
		// "shownow" shows the dialog at once.
		if (options.toLowerCase(Locale.ROOT).contains("shownow")) {
			dialog.show();
		}
		return dialog;
	}

	public void closeDrawer(String side) {
		DrawerLayout dl;
		FrameLayout dr;
		if (side.toLowerCase(Locale.ROOT).contains("right")) {
			dl = script.drawerLayout;
			dr = script.rightDrawer;
		}
		else {
			dl = script.drawerLayout;
			dr = script.leftDrawer;
		}
		dl.closeDrawer(dr);
	}

	public Object createZipTool(String eventname) {
		return new ZipTool(this);
	}

	public void lockDrawer(String side) {
		DrawerLayout dl;
		FrameLayout dr;
		if (side.toLowerCase(Locale.ROOT).contains("right")) {
			dl = script.drawerLayout;
			dr = script.rightDrawer;
		}
		else {
			dl = script.drawerLayout;
			dr = script.leftDrawer;
		}
		// LOCKED_CLOSED closes the drawer and stops it being swiped open until unlockDrawer or
		// openDrawer.
		dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, dr);
	}

	public Object createAdView(String id, String adSource, float width, float height, String options) {
		return new AdViewIF(context, id, adSource, width, height, options);
	}

	public void debugLog(String[] text, boolean scriptLogCmd) {
		// Routed through logMessage with the error flag off and a start index of 0.
		logMessage(text, scriptLogCmd, false, 0, false);
	}

	public void makeFolder(String fileName) {
		AndroidUtils.makeFolder(context, fileName, IOIOScript.mainDir);
	}

	public Object createAudioRecorder() {
		return new AudioRecorder(context, this);
	}

	public void debugLog(String[] text, boolean noQuotes, boolean errorLog) {
		// noQuotes true makes logMessage use only text[0] as the whole message.
		logMessage(text, noQuotes, errorLog, 0, false);
	}

	// true when the permission has not been granted
	public final boolean isPermissionMissing(String perm) {
		return PermissionChecker.checkSelfPermission(script, perm) != 0;
	}

	public Object createDeviceListLauncher(String eventname) {
		String name = eventname == null ? "" : eventname;
		return Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR ? new DeviceListLauncher(context, name) : null;
	}

	/**
	 * Formats a call's arguments into one log line and sends it to the pending action callback,
	 * the "Debug" broadcast and the on-screen debug overlay. text[lineReplace] is the call itself,
	 * cut to 96 characters with a space added after each '(', and later arguments are cut to 32.
	 * "undefined" is removed from every argument.
	 */
	public void logMessage(String[] text, final boolean noQuotes, boolean errorLog, int lineReplace, boolean internal) {
		if (!errorLogging && !debugLogging && !internal) {
			return;
		}
		String message = "";
		if (!noQuotes) {
			for (int i = lineReplace; i < text.length; i++) {
				// A separator goes in only from the third element on: ["Foo(", "a", "b"] formats
				// as "Foo( a, b )".
				if (i > (lineReplace + 1)) {
					message = message + ", ";
				}
				String arg = text[i].replace("undefined", "");
				if (i == lineReplace) {
					arg = arg.replace("(", "( ");
					message = message + ((arg.length() > 96) ? arg.substring(0, 96) + "..." : arg);
				} else {
					message = message + ((arg.length() > 32) ? arg.substring(0, 32) + "..." : arg);
				}
			}
			// Error lines do not get the closing " )".
			if (!errorLog) {
				message = message + " )";
			}
		}
		else {
			message = text[0];
		}
		if (chromeClient.pendingAction != null) {
			// The message is Base64-encoded so quotes inside it cannot break the _Run string
			// around the event.
			String txtb64 = Base64.encodeToString(message.getBytes(), Base64.NO_WRAP);
			fireEvent(chromeClient.pendingAction + "(atob(\\\"" + txtb64 + "\\\"))");
		}
		if (debugLogging || internal) {
			chromeClient.broadcastMessage("Debug", message, false);
		}
		// The overlay is updated on the activity's handler, and noQuotes messages are shown in
		// red.
		if (script != null && script.debugLayout != null) {
			final String finalMessage = message;
			Runnable task = new Runnable() {  //need to run in UI thread
				@Override
				public void run() {
					script.debugText.appendLines(finalMessage, noQuotes ? "red" : "");
				}
			};
			script.handler.post(task);
		}
	}

	public void toggleDrawer(String side) {
		DrawerLayout dl;
		FrameLayout dw;
		if (side.toLowerCase(Locale.ROOT).contains("right")) {
			dl = script.drawerLayout;
			dw = script.rightDrawer;
		}
		else {
			dl = script.drawerLayout;
			dw = script.leftDrawer;
		}
		// Opens the drawer when closed and closes it when open; a drawer that is sliding counts as
		// closed.
		if (dl.isDrawerOpen(dw)) { dl.closeDrawer(dw); }
		else { dl.openDrawer(dw); }
	}

	/**
	 * Runs once the engine built by speak is ready, sets its language and speaks the stored
	 * ttsText. A stored locale of five or more characters such as "en-GB" splits into language
	 * "en" (first two characters) and country "GB" (from the fourth), so the separator can be any
	 * character. Shorter values use the default locale.
	 */
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			Locale locale = Locale.getDefault();
			if (ttsLocale.length() >= 5) {
				if (DebugFlags.enabled) Log.d("Nxt", ttsLocale.substring(0, 2) + " " + ttsLocale.substring(3));
				if (ttsLocale.length() > 0) {
					locale = new Locale(ttsLocale.substring(0, 2), ttsLocale.substring(3));
				}
			}
			int available = tts.isLanguageAvailable(locale);
			// An unsupported language is only logged, and the text is still spoken in the engine's
			// current language.
			if (available == TextToSpeech.LANG_NOT_SUPPORTED) {
				if (DebugFlags.enabled) Log.d("Nxt", "TTS LANGUAGE NOT SUPPORTED");
			}
			else if (available == TextToSpeech.LANG_MISSING_DATA) {
				if (DebugFlags.enabled) Log.d("Nxt", "MISSING TTS DATA");
				if (DebugFlags.enabled) Log.d("Nxt", "Asking user for TTS data.");
				Intent installIntent = new Intent();
				installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				// When language data is missing, the installer is opened, but the text is still
				// spoken below without waiting for it.
				context.startActivity(installIntent);
			}
			else if (available == TextToSpeech.LANG_AVAILABLE || available == TextToSpeech.LANG_COUNTRY_AVAILABLE
					|| available == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
				if (DebugFlags.enabled) Log.d("Nxt", "SUPPORTED");
				tts.setLanguage(locale);
			}
			HashMap<String, String> myHashAlarm = new HashMap<String, String>();
			myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AndroidUtils.getAudioStreamType(ttsStream, 1)));
			myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "done");
			if (DebugFlags.enabled) Log.d("Nxt", "Doing Text-To-Speech...");
			tts.speak(ttsText, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
		}
		else if (DebugFlags.enabled) {
			Log.d("Nxt", "Error initializing Text-To-Speech engine");
		}
	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		if (DebugFlags.enabled) Log.d("Nxt", "TTS: " + utteranceId);
		if (ttsCallback != null) {
			// The stored callback is called with no arguments, through the same routing as every
			// other event.
			fireEvent(ttsCallback + "()");
		}
	}

	public Object createBluetoothLink(String name) {
		return new BluetoothLink2(context, this, name);
	}

	public Object createButton(String text, float width, float height, String options) {
		return new ButtonIF(context, text, width, height, options);
	}

	public void removeFile(String fileName) {
		AndroidUtils.deleteFile(context, fileName, IOIOScript.mainDir);
	}

	public void openUrl(String url, String type, String title) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// setDataAndType keeps both the URI and the forced type.
		if (type != null) {
			intent.setDataAndType(uri, type);
		}
		// A title wraps the intent in a chooser.
		if (title != null) {
			context.startActivity(Intent.createChooser(intent, title));
		}
		else {
			context.startActivity(intent);
		}
	}

	public Object createCamView(float width, float height, String options) {
		options = options.toLowerCase(Locale.ROOT);
		SurfaceView cv = new CamView(context, script, script, options);
		if (width > -1.0F && height > -1.0F) {
			// Without "px", both sizes are fractions of the usable screen.
			if (options.indexOf("px") == -1) {
				width *= IOIOScript.usableWidth;
				height *= IOIOScript.usableHeight;
			}
			cv.setLayoutParams(new LinearLayout.LayoutParams((int) width, (int) height));
		}
		return cv;
	}

	public void showLayout(ViewGroup v) {
		// showLayout and hideLayout both go through IOIOScript.removeViewAndRelease on the main
		// layout and differ only in the final flag, true here.
		IOIOScript.removeViewAndRelease(script.mainLayout, v, true);
	}

	public void playRingtone(String type) {
		type = type.toLowerCase(Locale.ROOT);
		// Any type other than the three names stops the ringtone last played here and returns
		// without playing anything.
		int maskType = RingtoneManager.TYPE_NOTIFICATION;
		if (type.equals("notification")) { maskType = RingtoneManager.TYPE_NOTIFICATION; }
		else if (type.equals("ringtone")) { maskType = RingtoneManager.TYPE_RINGTONE; }
		else if (type.equals("alarm")) { maskType = RingtoneManager.TYPE_ALARM; }
		else {
			if (ringtone != null) {
				ringtone.stop();
				ringtone = null;
			}
			return;
		}
		Uri ringtoneUri = RingtoneManager.getDefaultUri(maskType);
		// The default sound of the chosen type is played and kept in ringtone.
		ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
		ringtone.play();
	}

	public Object createCheckBox(String text, float width, float height, String opts) {
		CheckBox cb = new CheckBoxIF(context, opts);
		cb.setText(text);
		script.setViewSize(cb, width, height, "");
		return cb;
	}

	public void setBackKeyOverride(boolean value) {
		// Stored on script for its back-key handling.
		script.handleBack = value;
	}

	/**
	 * Replaces any held wake lock with one chosen from opts. "full" or "true" gives a full lock
	 * that also turns the screen on, "partial" keeps only the CPU running, and "none" or "false"
	 * leaves no lock, since the old one is already released. Anything else also gives the full
	 * lock. The lock has no timeout and is held until the next call here or disableScreenTimeout.
	 */
	public void acquireWakeLock(String opts) {
		opts = opts.toLowerCase(Locale.ROOT);
		if (wakeLock != null) { wakeLock.release(); }
		wakeLock = null;
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (opts.indexOf("full") > -1 || opts.indexOf("true") > -1) {
			wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "ds:NoScrnLock");
		}
		else if (opts.indexOf("partial") > -1) {
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ds:NoScrnLock");
		}
		else if (opts.indexOf("none") > -1 || opts.indexOf("false") > -1) {
			return;
		}
		else {
			wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "ds:NoScrnLock");
		}
		wakeLock.acquire();
		if (DebugFlags.enabled) Log.d("Nxt", "Aquired wakelock");
		// "unlock" also disables the keyguard through the legacy KeyguardLock interface.
		if (opts.contains("unlock")) {
			KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			KeyguardManager.KeyguardLock kl = km.newKeyguardLock("KeyGuard");
			kl.disableKeyguard();
		}
	}

	public Object createCodeEdit(float width, float height, String opts) {
		CodeEditIF ta = new CodeEditIF(context, opts);
		script.setViewSize(ta, width, height, "");
		return ta;
	}

	public void acquireWifiLock() {
		// The previous wifi lock is released before a new full-mode lock is created and acquired.
		if (wifiLock != null) { wifiLock.release(); }
		wifiLock = null;
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "WifiLock");
		wifiLock.acquire();
		if (DebugFlags.enabled) Log.d("Nxt", "Aquired wifi lock");
	}

	public Object createCrypto(String password) {
		return new CryptoBridge(this, password);
	}

	/**
	 * With an activity, only the activity finishes. In service mode, ChromeClient's resources are
	 * released and the service stops itself. keepService true then also kills the whole process
	 * after running pending finalizers.
	 */
	public void exitApp(boolean keepService) {
		if (script != null) {
			script.finish();
		}
		else {
			chromeClient.releaseAll();
			service.stopSelf();
		}
		if (keepService) {
			if (DebugFlags.enabled) Log.d("Nxt", "Killing process");
			System.runFinalization();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	public String readAsset(String fileName) {
		try {
			// Returns null, after logging, when the file cannot be read, unlike readAssetText,
			// which throws.
			return AndroidUtils.readFileText(context.getAssets(), fileName, null, IOIOScript.mainDir);
		}
		catch (Exception ex) {
			Log.e("Nxt", "Could not read file " + ex.getMessage());
		}
		return null;
	}

	public Object createScriptDialog(String title, String options, ThemeConfig settings) throws Exception {
		return new ScriptDialog2(context, this, title, options, settings);
	}

	public String readAssetText(String fileName, String charSet) throws IOException {
		return AndroidUtils.readFileText(context.getAssets(), fileName, charSet, IOIOScript.mainDir);
	}

	public Object createFileDownloader(String id) {
		return new FileDownloader(context, this, id);
	}

	// The script's remote data store (its API key): saves and loads values through the store server.
	public Object createRemoteDataStore(String key) {
		return new RemoteDataStore(context, this, key);
	}

	public void extractDex() {
		String dexpath = context.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath();
		// Always overwrites; the "doevents" option is passed when ChromeClient.doEvents is set.
		AndroidUtils.extractAssets(context.getAssets(), "dex", dexpath, true, false, "", ChromeClient.doEvents ? "doevents" : "", null);
	}

	public void hideDrawer(String side) {
		FrameLayout drawer;
		if (side.toLowerCase(Locale.ROOT).contains("right")) {
			drawer = script.rightDrawer;
		}
		else {
			drawer = script.leftDrawer;
		}
		// Removes the drawer's first child, then locks the drawer closed so it cannot be swiped
		// back open.
		IOIOScript.removeViewAndRelease(drawer, drawer.getChildAt(0), false);
		lockDrawer(side);
	}

	public Object createProviderBridge(String appPackage, String id) {
		return new ProviderBridge(context, this, appPackage, id);
	}

	public void extractPlugins() {
		// Runs on the calling thread; the loading dialog is skipped when
		// ChromeClient.silentExtract is set.
		boolean silent = ChromeClient.silentExtract;
		if (!silent) { showLoadingDialog("", "", ChromeClient.darkTheme); }
		String pluginsPath = context.getDir("Plugins", Context.MODE_PRIVATE).getAbsolutePath();
		AndroidUtils.extractAssets(context.getAssets(), "plugins", pluginsPath, true, false, "", ChromeClient.doEvents ? "doevents" : "", null);
		if (!silent) { dismissDialog(); }
	}

	public void hideLayout(ViewGroup v) {
		IOIOScript.removeViewAndRelease(script.mainLayout, v, false);
	}

	public Object createGLView(float width, float height, String options) {
		options = options.toLowerCase(Locale.ROOT);
		GLSurfaceView glView = new GLViewIF(context, script, options);
		// Both sizes must be above -1; without "px" they are fractions of the usable screen.
		if (width > -1 && height > -1) {
			if (options.indexOf("px") == -1) {
				width *= IOIOScript.usableWidth;
				height *= IOIOScript.usableHeight;
			}
			glView.setLayoutParams(new LinearLayout.LayoutParams((int) width, (int) height));
		}
		return glView;
	}

	/**
	 * Copies the "sdcard" asset folder to the app's folder on external storage on a new thread,
	 * behind a loading dialog, and returns true before the copy finishes.
	 */
	public boolean extractAssets(final boolean overwriteExisting) {
		showLoadingDialog("", "", ChromeClient.darkTheme);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AssetManager assets = context.getAssets();
					AndroidUtils.extractAssets(assets, "sdcard", "/sdcard/" + IOIOScript.appName, overwriteExisting, false, "", "", null);
					// The dialog is dismissed before OnStart runs, and the '#' prompt with
					// "_Start" is sent after it, in that order.
					dismissDialog();
					script.OnEvent("OnStart()");
					script.OnEvent("prompt('#','_Start')");
				} catch (Exception e) {
					// A failure is reported as an internal warning through OnError.
					OnError("ExtractAssets failed: " + e.toString());
				}
			}
		});
		thread.start();
		return true;
	}

	public void writeAsset(String fileName, String text) {
		AndroidUtils.writeText(context, fileName, text, IOIOScript.mainDir);
	}

	public Object createImageView(String file, float width, float height, String options, int maxWidth, int maxHeight) throws Exception {
		return new ImageViewIF(context, script, file, width, height, options, maxWidth, maxHeight);
	}

	public boolean assetExists(String fileName) {
		// True only for an existing asset that is not a directory, the opposite test to
		// isAssetAvailable.
		return AndroidUtils.assetExists(context.getAssets(), fileName, IOIOScript.mainDir) &&
				!AndroidUtils.isDirectory2(fileName, IOIOScript.mainDir);
	}

	/**
	 * The callback of one httpRequest: HttpRequestTask reads the script function to call, the
	 * request options ("parse" hands the body over as parsed JSON) and the controller that runs it.
	 */
	public static class HttpRequestCallback extends AsyncCallback {
		public String callbackName;
		public String options;
		public ScriptController controller;

		public HttpRequestCallback(ScriptController controller, String callbackName, String options) {
			this.controller = controller;
			this.callbackName = callbackName;
			this.options = options;
		}

		@Override
		public void onComplete(com.turbomanage.httpclient.HttpResponse response) {
			// HttpRequestTask hands the response to the script itself (onPostExecute/onCancelled).
		}
	}

	public void renameFile(String fromFile, String toFile) {
		AndroidUtils.renameFile(context, fromFile, toFile, IOIOScript.mainDir);
	}

	public void copyFile(String sourceFile, String destFile) throws IOException {
		AndroidUtils.copyFile(context, sourceFile, destFile, IOIOScript.mainDir);
	}

	public void copyFiles(String srcDir, String dstDir, boolean overwrite, String filter) throws IOException {
		// Unlike the five-argument copyFiles, this overload copies between folders through
		// AndroidUtils.copyFiles and does not extract assets.
		AndroidUtils.copyFiles(srcDir, dstDir, overwrite, filter, IOIOScript.mainDir);
	}

	public void deletePath(String path) {
		AndroidUtils.deletePath(path, IOIOScript.mainDir);
	}

	public long getFileSize(String fileName) throws IOException {
		return AndroidUtils.getFileSize(context, fileName, IOIOScript.mainDir);
	}

	public long getFileLastModified(String fileName) {
		return AndroidUtils.getFileLastModified(fileName, IOIOScript.mainDir);
	}

	public Object createLittleEndianFile(String file, String mode) throws IOException {
		return new LittleEndianFile(AndroidUtils.mapPath(file, IOIOScript.mainDir), mode);
	}

	public void setStringPref(String key, String value) {
		// All the preference helpers below use the store named by IOIOScript.prefsName, which is
		// separate from the "spremote" store used elsewhere in this class.
		AndroidUtils.setStringPref(context, key, value, IOIOScript.prefsName);
	}

	public String getStringPref(String key, String def) {
		return AndroidUtils.getStringPref(context, key, def, IOIOScript.prefsName);
	}

	public void setFloatPref(String key, float value) {
		AndroidUtils.setFloatPref(context, key, value, IOIOScript.prefsName);
	}

	public float getFloatPref(String key, float def) {
		return AndroidUtils.getFloatPref(context, key, def, IOIOScript.prefsName);
	}

	public void setBooleanPref(String key, boolean value) {
		AndroidUtils.setBooleanPref(context, key, value, IOIOScript.prefsName);
	}

	public boolean getBoolPref(String key, boolean def) {
		return AndroidUtils.getBoolPref(context, key, def, IOIOScript.prefsName);
	}

	public void removePref(String key) {
		AndroidUtils.removePref(context, key, IOIOScript.prefsName);
	}

	public void clearPrefs() {
		AndroidUtils.clearPrefs(context, IOIOScript.prefsName);
	}

	// Job 0, the one DSJobService schedules again when its options say "repeat".
	public void scheduleJob(int delayMs, String options) {
		AndroidUtils.scheduleJob(context, delayMs, options, 0);
	}

	public void cancelAllJobs() {
		// Cancels every job scheduled for this app, including job 0 from scheduleJob.
		AndroidUtils.cancelAllJobs(context);
	}

	public String getRunningProcesses() {
		return AndroidUtils.getRunningProcesses(context);
	}

	public String getRunningServices2() {
		return AndroidUtils.getRunningServices2(context);
	}

	public String getPairedBluetoothDevices() {
		return AndroidUtils.getPairedBluetoothDevices();
	}
}
