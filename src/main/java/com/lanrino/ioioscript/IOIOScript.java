/*
 * Runs a script-driven app inside one Android activity. Startup reads build and option files, may
 * first request dangerous runtime permissions, builds a drawer layout with a WebView (skipped in
 * the noDom and node modes), loads the boot page and main script, and registers a broadcast
 * receiver for command messages. Android callbacks such as keys, joystick input, activity and
 * permission results, new intents, and lifecycle and configuration changes become JavaScript call
 * strings. These go through evaluateScript to fireEvent, which picks the engine and runs them at
 * once, after a delay or through eventQueue. Static screen metrics filled by updateScreenMetrics
 * are shared by the sizing helpers, which multiply 0..1 fractions by usableWidth and usableHeight,
 * so the metrics must be read before views are sized. Kiosk mode, screen pinning and bar blocking
 * live in applyLockMode, and JsObject gives page script a batched drawing interface.
 */
package com.lanrino.ioioscript;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v4.widget.DrawerLayout;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrino.androidscriptfree.AndroidScriptFree;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import unnamed.DialogStyler;
import unnamed.ThemeConfig;
import unnamed.PendingScript;
import unnamed.AndroidUtils;
import unnamed.ByteCodec;
import unnamed.UrlLoader;
import unnamed.DebugFlags;
import unnamed.OrientationListener;
import unnamed.WebViewHolder;
import unnamed.JoystickState;
import unnamed.ScriptController;
import unnamed.WebServer2;
import unnamed.WebBridge;
import unnamed.ColorMatrixUtils;

/**
 * Implements IEvent so other components can hand it scripts, debug text and errors through the
 * OnEvent overloads, OnDebug and OnError. Each OnEvent form ends in evaluateScript, fireEvent or
 * callObject; they differ only in the target view and the delay they pick.
 */
public class IOIOScript extends Activity implements IEvent
{
	// Screen and app info
	public static volatile String prefsName = "Script";
	/**
	 * startApp sets firstInstance to the first activity that runs it, and nothing in this class
	 * clears it. currentInstance is overwritten on every startApp, so the two differ once a second
	 * instance starts.
	 */
	public static IOIOScript firstInstance;
	public static IOIOScript currentInstance;
	/**
	 * Reported display size in pixels. updateScreenMetrics overwrites these with the full real
	 * size when useRealSize is set, and the screen-size poll in startApp compares the current
	 * display size against them.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Full physical size from getRealSize, system bars included; the gap between these and
	 * screenWidth/screenHeight is how a soft navigation bar is detected.
	 */
	public static int realScreenWidth;
	public static int realScreenHeight;
	/**
	 * Base for every fractional size. setViewSize, setMargins, setPadding, setPosition and the
	 * radial gradient radius multiply 0..1 values by these, so 0.5 of a 1080 px usableWidth gives
	 * 540 px.
	 */
	public static int usableWidth;
	public static int usableHeight;
	public static int statusBarHeight;
	public static int layoutOffsetX;
	public static int layoutOffsetY;
	public static int screenDensity;
	/**
	 * Non-zero once setScreenDensity has run; applyConfigChange reapplies it because
	 * updateScreenMetrics has just reread the display's own density.
	 */
	public static int forcedDensity;
	public static boolean useRealSize;
	public static int displayTop;
	/**
	 * Assigned only when hasSoftNavBar is true and the platform dimension exists, so otherwise it
	 * keeps its earlier value. It feeds both the usable size and the size of the nav bar blocker
	 * strip.
	 */
	public static int navBarHeight;
	public static int baseTextSize;
	public static boolean isTablet;
	public static boolean isNexus7;
	/**
	 * True when the real size exceeds the reported size in either direction; navBarOnSide is true
	 * when the width is the dimension that differs.
	 */
	public static boolean hasSoftNavBar;
	public static boolean navBarOnSide;
	public static volatile int pendingValue;
	public static volatile int pendingCount;
	/**
	 * Previous visible window frame, which the global layout listener compares against to spot
	 * size changes; it stays null until the first layout pass records one.
	 */
	public static Rect lastVisibleFrame;
	/**
	 * When set, dispatchTouchEvent returns false before any view sees the event.
	 */
	public static boolean blockTouch;
	public static boolean isHtmlApp;
	public static boolean isHybridApp;
	public static boolean isChromium;
	public static String appName;
	public static String mainDir;

	public ChromeClient chromeClient;
	/**
	 * Script function that receives broadcast messages as (type, message). Both values are
	 * Base64-encoded and decoded with atob in the page; null turns forwarding off.
	 */
	public String eventCallbackName;
	public WebSettings webSettings;
	public String keyCallbackName;
	public String keyboardCallbackName;
	/**
	 * Held from a page's file chooser request until onActivityResult request 77 delivers the
	 * picked URIs, then cleared.
	 */
	public ValueCallback<Uri[]> fileChooserCallback;
	public JsObject jsObject;
	public String fileCallbackName;
	public String contactCallbackName;
	public String auxString;
	public String accountCallbackName;
	public String auxTitle;
	/**
	 * WebView that receives results for folder, account, file, contact and permission-group
	 * requests; the other results go to the main webView.
	 */
	public WebView callbackWebView;
	public String auxPath;
	public String requestCallbackName;
	public String auxData;
	public OrientationEventListener orientationListener;
	/**
	 * An open dialog here is dismissed by showAlert before a new alert is built.
	 */
	public Dialog scriptDialog;
	public ProgressDialog progressDialog;
	public String menuSource;
	public String alarmCallbackName;
	public int alarmId;
	public String intentId;
	public String httpUser;
	public String httpPassword;
	/**
	 * Menu overlay built by createMenuOverlay. It is null while no menu is shown, and that is how
	 * onKeyDown and showMenuOverlay decide whether to create or hide it.
	 */
	public LinearLayoutIF menuLayout;
	public ListIF menuList;
	public float menuWidth;
	public float menuHeight;
	public float menuLeft;
	public LinearLayoutIF debugLayout;
	public TextViewIF debugText;
	public Intent savedIntent;
	public String mainScriptPath;
	public StatusBarBlocker statusBarBlocker;
	public StatusBarBlocker navBarBlocker;
	/**
	 * Lock request saved while the overlay permission screen is open. onActivityResult request 21
	 * replays it through applyLockMode if the permission has been granted.
	 */
	public String pendingLockMode;
	public boolean pendingLockEnable;
	public String pendingLockOptions;
	public ComponentName adminComponent;
	public DevicePolicyManager devicePolicyManager;
	public Context appContext;
	public DrawerLayout drawerLayout;
	public FrameLayout leftDrawer;
	public FrameLayout rightDrawer;
	public FrameLayout mainLayout;
	/**
	 * Drawer width as a screen fraction; applyConfigChange resizes both drawers only when this is
	 * above -1.
	 */
	public float drawerWidth;
	public String stringResultCallbackName;
	public WebView webView;
	public String deviceCallbackName;
	public TextView statusText;
	public String resultCallbackName;
	/**
	 * Changes which broadcast receiver startApp registers and skips the storage permission request
	 * and the new-version flag. For remote apps outside appCommandMode, shared files and text come
	 * from preferences, and OnDebug and OnError also forward to the controller's log.
	 */
	public boolean isRemoteApp = false;
	public boolean skipDefaultScript = false;
	public String appOptions = null;
	public String appIntent = null;
	public boolean openInBrowser = false;
	public boolean optionFlag = false;
	public boolean overlayMode = false;
	/**
	 * False while startup is held by the permission request. onPause, onResume, the key handlers,
	 * onNewIntent, onConfigurationChanged and onDestroy return early until
	 * onRequestPermissionsResult sets it and calls startApp. In this state onBackPressed ends the
	 * process.
	 */
	public boolean isRunning = true;
	public boolean autoPermissions = true;
	public String noPermsAction = "";
	/**
	 * When set, onPause and onResume also pause and resume the main webView. startApp sets it for
	 * the "pause" option and for HTML and hybrid apps.
	 */
	public boolean pauseWebView = false;
	/**
	 * Holds immediate scripts, already wrapped as _Run("..."), with their target view when
	 * evaluateJavascript is available. fireEvent adds them here instead of calling the view
	 * directly.
	 */
	public BlockingQueue<PendingScript> eventQueue = new LinkedBlockingQueue<>();
	/**
	 * WebView.evaluateJavascript, looked up by reflection in startApp; when null, fireEvent falls
	 * back to loading javascript: URLs.
	 */
	public Method evaluateJavascriptMethod = null;
	public Handler handler = new Handler();
	public boolean firstResume = true;
	/**
	 * Scripts are wrapped so that fireEvent sends the script OnBack() as the text
	 * _Run("OnBack()"). Quotes inside a script must therefore already be escaped, which is why
	 * callers write backslash-quote sequences around string arguments.
	 */
	public String runUrlPrefix = "javascript:_Run(\"";
	public String runPrefix = "_Run(\"";
	public String safeRunUrlPrefix = "javascript:_SafeRun(\"";
	public String runSuffix = "\")";
	/**
	 * When false, onBackPressed still sends OnBack to the script but neither moves the task back
	 * nor finishes.
	 */
	public boolean handleBack = true;
	public ArrayList<String> menuItems = new ArrayList<>();
	public ArrayList<String> menuOptions = new ArrayList<>();
	/**
	 * onNewIntent sets this for each intent it processes; together with scriptReady it triggers
	 * OnData.
	 */
	public Boolean hasIntentData = Boolean.FALSE;
	public ArrayList<String> sharedTexts = new ArrayList<>();
	public ArrayList<Uri> sharedUris = new ArrayList<>();
	public String intentData = "";
	/**
	 * applyLockMode sets both flags and clears them when disabling. powerBlocked keeps a wake lock
	 * and closes system dialogs when focus is lost; tasksBlocked pulls the task back to the front
	 * in onPause.
	 */
	public boolean powerBlocked = false;
	public boolean tasksBlocked = false;
	/**
	 * Key/value pairs received through SetData broadcasts.
	 */
	public HashMap<String, String> ipcDataMap = new HashMap<>();
	/**
	 * Per-device joystick state keyed by InputDevice id, created lazily by getJoystickState.
	 */
	public SparseArray<JoystickState> joystickStates = new SparseArray<>();
	public boolean passJoystickKeys = false;
	/**
	 * Set by the first joystick motion event. Until then, and unless the device is a TV,
	 * dispatchKeyEvent skips gamepad handling.
	 */
	public boolean joystickUsed = false;
	/**
	 * Comma-wrapped key names such as ",BACK,VOLUME_UP,", so dispatchKeyEvent can match a whole
	 * name by searching for ",NAME,".
	 */
	public String blockedKeys = "";
	public boolean useMainWebView = false;
	public String packageInstallCallbackName = null;
	public boolean keyboardShown = false;
	/**
	 * getOrientationDegrees maps 2, 3 and 4 to 180, 270 and 90 degrees, and every other value to
	 * 0.
	 */
	public int orientationState = 0;
	/**
	 * Set by applyConfigChange when a change arrives before the app has started, in which case
	 * OnConfig was not sent.
	 */
	public boolean configPending = false;
	public boolean extraFlag = false;
	public boolean enabledFlag = true;
	public boolean activeFlag = true;
	// Allow web page geolocation requests (ChromeClient.onGeolocationPermissionsShowPrompt)
	public boolean menuKeyEnabled = true;
	// Grant web page permission requests (ChromeClient.onPermissionRequest)
	public boolean backKeyEnabled = true;
	// Intent of the service started by ScriptController.startService, kept to stop it
	public Intent deviceAdminIntent;
	// Id of the control whose callback is being fired
	public String extraArgument;

	// Receives messages from other apps (IDE side)
	public final BroadcastReceiver ipcReceiver = new BroadcastReceiver()
	{
		// Handles messages for the hosted build. SetData stores a pair; Debug and ScriptError go
		// to the web server prefixed with the Tag extra (empty when absent), and Debug also goes
		// to the pending action; every other type goes to eventCallbackName.
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String tag = intent.getExtras().getString("Tag");
			String type = intent.getExtras().getString("Type");
			String msg = intent.getExtras().getString("Msg");
			// SetData messages have the form "key,value": "volume,5" stores volume→5, and any
			// further comma-separated parts are ignored.
			if (type.compareTo("SetData") == 0) {
				String[] values = msg.split(",");
				if (DebugFlags.enabled) Log.d("Nxt", "IPC SetData: " + values[0] + "->" + values[1]);
				ipcDataMap.put(values[0], values[1]);
			}
			else if (type.compareTo("Debug") == 0) {
				if (tag == null) tag = "";
				// Tagged text is pushed to the controller's web server when one exists; it is also
				// passed to chromeClient.pendingAction when that is set.
				WebServer2 eventSink = chromeClient.layoutStateRef.webServer;
				if (eventSink != null) eventSink.send(tag + msg);
				if (chromeClient.pendingAction == null) return;

				// Base64 with NO_WRAP gives a single line, so the text can sit inside a JavaScript
				// string literal whatever quotes or newlines it holds; atob decodes it in the
				// page. The escaped quotes around it survive the outer _Run("...") wrapper that
				// fireEvent adds.
				String encodedMsg = Base64.encodeToString((tag + msg).getBytes(), Base64.NO_WRAP);
				evaluateScript(chromeClient.pendingAction + "(atob(\\\"" + encodedMsg + "\\\"))", 0, webView);
			}
			else if (type.compareTo("ScriptError") == 0) {
				if (tag == null) tag = "";
				WebServer2 eventSink = chromeClient.layoutStateRef.webServer;
				if (eventSink != null) eventSink.send(tag + msg);
			}
			else {
				// Any other type is forwarded to the script's event callback as (type, message),
				// both encoded the same way; nothing is sent when no callback is set.
				if (DebugFlags.enabled) Log.d("Nxt", "DsBroadcastReceiver:  Action=" + action + " Type=" + type + " Msg=" + msg);
				String encodedMsg = Base64.encodeToString(msg.getBytes(), Base64.NO_WRAP);
				String encodedType = Base64.encodeToString(type.getBytes(), Base64.NO_WRAP);
				if (eventCallbackName == null) return;
				evaluateScript(eventCallbackName + "(atob(\\\"" + encodedType + "\\\"), atob(\\\"" + encodedMsg + "\\\"))", 0, webView);
			}
		}
	};

	// Receives commands from the IDE (app side)
	public final BroadcastReceiver appReceiver = new BroadcastReceiver()
	{
		// Receives commands for remote and packaged apps. Exec and Back are acted on only outside
		// appCommandMode. In every mode, the type and message are then forwarded to
		// eventCallbackName if it is set.
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String type = intent.getExtras().getString("Type");
			String msg = intent.getExtras().getString("Msg");
			if (DebugFlags.enabled) Log.d("Nxt", "AppBroadcastReceiver:  Action=" + action + " Type=" + type + " Msg=" + msg);

			if (!ChromeClient.appCommandMode) {
				if (type.equals("Exec")) {
					// Quotes are escaped because the message is placed inside _SafeRun("...") on
					// the engine path and handed to UrlLoader; the Node path takes the raw message
					// instead.
					String eventParam = msg.replace("\"", "\\\"");
					ChromeClient client = chromeClient;
					// Engine choice follows fireEvent: the client.v8 path or node mode is used
					// only when there is no webView; otherwise the webView runs the command on its
					// own thread.
					if (client.v8 != null && webView == null) {
						client.scheduleScript(safeRunUrlPrefix + eventParam + runSuffix, 0);
					}
					else if (ChromeClient.nodeMode && webView == null) {
						ChromeClient.DelayedEventRunnable routine = new ChromeClient.DelayedEventRunnable(client, true, msg);
						client.handler.postDelayed(routine, 0);
					}
					else {
						webView.post(new UrlLoader(IOIOScript.this, eventParam));
					}
				}
				else if (type.equals("Action") && msg.compareTo("Back") == 0) {
					// Back releases every script object before finishing the activity.
					chromeClient.releaseAll();
					finish();
				}
			}

			if (eventCallbackName != null) {
				// String.valueOf turns a missing extra into the text "null", so getBytes cannot
				// fail on it.
				String encodedType = Base64.encodeToString(String.valueOf(type).getBytes(), Base64.NO_WRAP);
				String encodedMsg = Base64.encodeToString(String.valueOf(msg).getBytes(), Base64.NO_WRAP);
				evaluateScript(eventCallbackName + "(atob(\\\"" + encodedType + "\\\"), atob(\\\"" + encodedMsg + "\\\"))", 0, webView);
			}
		}
	};

	/**
	 * Loads the native library behind GetClock, InitGles and StartupJNI, then caches the
	 * MotionEvent pointer methods in ByteCodec by reflection. If one method is not found, the
	 * remaining lookups are skipped and no error is raised.
	 */
	static
	{
		System.loadLibrary("spr-utils");
		try {
			ByteCodec.pointerCountMethod = MotionEvent.class.getMethod("getPointerCount");
			ByteCodec.getXMethod = MotionEvent.class.getMethod("getX", int.class);
			ByteCodec.getYMethod = MotionEvent.class.getMethod("getY", int.class);
		}
		catch (NoSuchMethodException e) {}
	}

	// Read screen sizes, bars and density
	public static void updateScreenMetrics(Context context)
	{
		// Fills the static screen fields from the default display and from platform dimension
		// resources. With useRealSize, the usable area is the whole real screen; otherwise the
		// status and navigation bars are subtracted. It runs at startup and from applyConfigChange
		// after rotations and size changes.
		WindowManager windowManager = (WindowManager) context.getSystemService("window");
		screenWidth = windowManager.getDefaultDisplay().getWidth();
		int height = screenHeight = windowManager.getDefaultDisplay().getHeight();
		int aspect = screenWidth / height;
		if (DebugFlags.enabled) Log.d("Nxt", "Screen width = " + screenWidth + "  Screen height = " + screenHeight);

		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		screenDensity = metrics.densityDpi;
		if (DebugFlags.enabled) Log.d("Nxt", "Screen Density = " + screenDensity);

		isNexus7 = Build.MODEL.indexOf("Nexus 7") > -1;

		Point realSize = new Point(0, 0);
		windowManager.getDefaultDisplay().getRealSize(realSize);
		realScreenWidth = realSize.x;
		realScreenHeight = realSize.y;
		if (DebugFlags.enabled) Log.d("Nxt", "Real Screen width = " + realScreenWidth + "  Real Screen Height = " + realScreenHeight);

		// Example: a real size of 1080x2400 against a reported 1080x2280 means a soft bar. The
		// widths are equal, so navBarOnSide is false and the bar is taken to be at the bottom.
		hasSoftNavBar = realScreenHeight - screenHeight > 0 || realScreenWidth - screenWidth > 0;
		navBarOnSide = realScreenWidth > screenWidth;
		if (DebugFlags.enabled) Log.d("Nxt", "Soft Navbar = " + hasSoftNavBar);

		// getIdentifier returns 0 when the platform has no such dimension, and the status bar
		// height is then 0.
		int statusId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		statusBarHeight = statusId > 0 ? context.getResources().getDimensionPixelSize(statusId) : 0;
		if (hasSoftNavBar) {
			Resources resources = context.getResources();
			// Portrait and landscape use different platform dimension names for the bar height.
			int navId = resources.getIdentifier(resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
					? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
			if (navId > 0) navBarHeight = resources.getDimensionPixelSize(navId);
		}
		if (DebugFlags.enabled) Log.d("Nxt", "Nav bar height = " + navBarHeight);

		Resources resources = context.getResources();
		int configId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
		Boolean navBarInConfig = configId > 0 && resources.getBoolean(configId);
		if (DebugFlags.enabled) Log.d("Nxt", "NavBarInConfig = " + navBarInConfig);
		if (DebugFlags.enabled) Log.d("Nxt", "Display Top = " + statusBarHeight);

		int usable;
		// Real-size mode calls getRealSize reflectively, and any failure keeps the metrics size.
		// screenWidth, screenHeight and the usable size all become the full screen.
		if (useRealSize) {
			Display defaultDisplay = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
			DisplayMetrics displayMetrics = new DisplayMetrics();
			defaultDisplay.getMetrics(displayMetrics);
			int widthPixels = displayMetrics.widthPixels;
			int heightPixels = displayMetrics.heightPixels;
			try {
				Point size = new Point();
				Display.class.getMethod("getRealSize", Point.class).invoke(defaultDisplay, size);
				widthPixels = size.x;
				heightPixels = size.y;
			}
			catch (Exception e) {}
			Point size = new Point(widthPixels, heightPixels);
			usableWidth = screenWidth = size.x;
			usable = size.y;
			screenHeight = usable;
		}
		else {
			// Example: real 1080x2400, a 63 px status bar and a 126 px bottom nav bar give
			// usableWidth 1080 and usableHeight 2400 - 63 - 126 = 2211. A side bar is taken from
			// the width instead.
			usableWidth = realScreenWidth - (navBarOnSide ? navBarHeight : 0);
			usable = realScreenHeight - statusBarHeight - (navBarOnSide ? 0 : navBarHeight);
		}
		usableHeight = usable;
		displayTop = statusBarHeight;
		baseTextSize = 14;

		// Diagonal in inches from pixels over dpi. At 400 dpi, 1080/400 = 2.7 and 2280/400 = 5.7
		// give sqrt(2.7² + 5.7²) ≈ 6.3, which is under the 6.5 tablet threshold.
		DisplayMetrics inchMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(inchMetrics);
		double pow = Math.pow(screenWidth / inchMetrics.xdpi, 2.0);
		double inches = Math.sqrt(Math.pow(screenHeight / inchMetrics.ydpi, 2.0) + pow);
		if (DebugFlags.enabled) Log.d("Nxt", "Screen inches : " + inches);
		isTablet = inches > 6.5;
		if (DebugFlags.enabled) Log.d("Nxt", "IsTablet = " + isTablet);
	}

	// Pass a child's event to the callback of its parent layout
	public static void sendToParentLayout(View view, String name)
	{
		// Only the direct parent is checked, and any other parent type does nothing. Each of the
		// three layout types keeps its owner and id under different field names. The child is
		// passed as the expression _map["name"], evaluated in the page.
		View parent = (View) view.getParent();
		if (parent instanceof LinearLayoutIF) {
			LinearLayoutIF layout = (LinearLayoutIF) parent;
			String callback = layout.onChildChange;
			if (callback != null) {
				layout.ioioScript.callObject(layout.viewId, callback, "_map[\\\"" + name + "\\\"]", 0);
			}
		}
		else if (parent instanceof FrameLayoutIF) {
			FrameLayoutIF layout = (FrameLayoutIF) parent;
			String callback = layout.onChildChange;
			if (callback != null) {
				layout.script.callObject(layout.elementId, callback, "_map[\\\"" + name + "\\\"]", 0);
			}
		}
		else if (parent instanceof AbsoluteLayoutIF) {
			AbsoluteLayoutIF layout = (AbsoluteLayoutIF) parent;
			String callback = layout.onChildChange;
			if (callback != null) {
				layout.script.callObject(layout.id, callback, "_map[\\\"" + name + "\\\"]", 0);
			}
		}
	}

	/**
	 * Three cases. A "repeat" option tiles a loaded bitmap in both directions. A path starting
	 * with "/res" names a resource: "/res/drawable/bg" becomes "drawable/bg", looked up in either
	 * this package or a fixed package depending on the package name. Anything else is loaded as a
	 * bitmap through AndroidUtils with mainDir.
	 */
	public void setBackgroundImage(View view, String file, String options) throws Exception
	{
		if (options.toLowerCase(Locale.ROOT).indexOf("repeat") > -1) {
			BitmapDrawable drawable = AndroidUtils.loadBitmapDrawable(appContext, file, mainDir);
			Shader.TileMode mode = Shader.TileMode.REPEAT;
			drawable.setTileModeXY(mode, mode);
			view.setBackgroundDrawable(drawable);
			return;
		}
		if (file.toLowerCase().startsWith("/res")) {
			String resName = file.substring(5);
			String packageName = getPackageName();
			String resPackage = packageName.indexOf("com.lanrino.androidscriptfree") == -1
					? "com.lanrino.androidscriptfree" : packageName;
			view.setBackgroundResource(getResources().getIdentifier(resPackage + ":" + resName, null, null));
			return;
		}
		view.setBackgroundDrawable(AndroidUtils.loadBitmapDrawable(appContext, file, mainDir));
	}

	/**
	 * Sizes a view and returns the resulting layout width and height. "fill" or "wrap" first
	 * replace the params through setLayoutOptions. With a unit option (px, sp, dip, dp, mm, pt),
	 * values are converted by AndroidUtils.toPixels. Otherwise they are usable-screen fractions:
	 * 0.5 by 0.25 on 1080x2211 gives 540x552. A value of -1 or less leaves that dimension
	 * unchanged.
	 */
	public Point setViewSize(View view, float width, float height, String options)
	{
		String opts = options.toLowerCase(Locale.ROOT);
		if (opts.contains("fill") || opts.contains("wrap")) setLayoutOptions(view, opts, "");

		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if (layoutParams == null) layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		if (opts.contains("px") || opts.contains("sp") || opts.contains("dip") || opts.contains("dp")
				|| opts.contains("mm") || opts.contains("pt")) {
			if (width > -1.0F) layoutParams.width = (int) AndroidUtils.toPixels(appContext, width, opts);
			if (height > -1.0F) layoutParams.height = (int) AndroidUtils.toPixels(appContext, height, opts);
		}
		else {
			if (width > -1.0F) layoutParams.width = (int) (width * usableWidth);
			if (height > -1.0F) layoutParams.height = (int) (height * usableHeight);
		}
		view.setLayoutParams(layoutParams);
		return new Point(layoutParams.width, layoutParams.height);
	}

	@Override
	public void OnEvent(String script)
	{
		evaluateScript(script, 0, webView);
	}

	// Kiosk mode, screen pinning and status/nav bar blocking
	public void applyLockMode(String mode, boolean enable, String options, String packages)
	{
		// Three paths. "pin" toggles screen pinning and returns. "locktask" sets device-owner
		// policies and lock task. Any other mode adds or removes overlay views and flags. When the
		// locktask block ends without rebooting, the overlay section below still runs.
		int sdk = Build.VERSION.SDK_INT;
		String lowerMode = mode.toLowerCase(Locale.ROOT);
		String lowerOptions = options.toLowerCase(Locale.ROOT);

		if (lowerMode.equals("pin")) {
			if (enable) startLockTask();
			else stopLockTask();
			return;
		}

		// The admin component and policy manager are created once, then reused by later calls and
		// by setUserRestriction.
		if (lowerMode.equals("locktask")) {
			Log.v("Nxt", "Enabling COSU mode ...");
			if (devicePolicyManager == null) {
				adminComponent = new ComponentName(getApplicationContext(), AdminReceiver.class);
				devicePolicyManager = (DevicePolicyManager) getSystemService("device_policy");
			}
			// When the admin is not yet active, the user is sent to the add-admin screen and
			// nothing else happens, so the call has to be repeated once admin rights are granted.
			if (!devicePolicyManager.isAdminActive(adminComponent)) {
				Log.v("Nxt", "Enabling device Admin...");
				Intent intent = new Intent("android.app.action.ADD_DEVICE_ADMIN");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("android.app.extra.DEVICE_ADMIN", adminComponent);
				intent.putExtra("android.app.extra.ADD_EXPLANATION", "Enable Kiosk mode");
				appContext.startActivity(intent);
				return;
			}

			Log.d("Nxt", "Setting COSU policy...");
			// On P and later, the allowed lock-task features are built as a bit mask. "power"
			// starts from the global-actions feature, and each other keyword ORs in one more.
			if (sdk >= Build.VERSION_CODES.P) {
				int features = lowerOptions.contains("power") ? DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS : DevicePolicyManager.LOCK_TASK_FEATURE_NONE;
				if (lowerOptions.contains("home")) features |= DevicePolicyManager.LOCK_TASK_FEATURE_HOME;
				if (lowerOptions.contains("notifications")) features |= DevicePolicyManager.LOCK_TASK_FEATURE_NOTIFICATIONS;
				if (lowerOptions.contains("overview")) features |= DevicePolicyManager.LOCK_TASK_FEATURE_OVERVIEW;
				if (lowerOptions.contains("info")) features |= DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO;
				if (lowerOptions.contains("keyguard")) features |= DevicePolicyManager.LOCK_TASK_FEATURE_KEYGUARD;
				devicePolicyManager.setLockTaskFeatures(adminComponent, features);
			}
			// The status bar is disabled or re-enabled together with enable: for the "status"
			// option, or on every locktask call before P.
			if (lowerOptions.contains("status") || sdk < Build.VERSION_CODES.P)
				devicePolicyManager.setStatusBarDisabled(adminComponent, enable);

			devicePolicyManager.setGlobalSetting(adminComponent, "stay_on_while_plugged_in",
					enable && !lowerOptions.contains("allowsleep") ? Integer.toString(7) : "0");
			// Enabling keeps the device awake while plugged in, unless "allowsleep" is given. It
			// also limits system updates to a windowed install policy (start and end in minutes
			// after midnight, as that API defines), unless "allowupdates" is given. Disabling
			// writes "0" and clears the policy.
			devicePolicyManager.setSystemUpdatePolicy(adminComponent,
					enable && !lowerOptions.contains("allowupdates") ? SystemUpdatePolicy.createWindowedInstallPolicy(60, 120) : null);

			// Packages default to this app. Disabling passes an empty list, so no package remains
			// allowed in lock task.
			String[] lockPackages = (packages == null || packages.length() == 0 ? getPackageName() : packages).split(",");
			devicePolicyManager.setLockTaskPackages(adminComponent, !enable ? new String[0] : lockPackages);

			// Start in kiosk mode after boot
			if (lowerOptions.contains("boot")) {
				// This activity is registered as the persistent home activity for the launcher
				// intent; disabling clears this package's persistent preferences.
				IntentFilter filter = new IntentFilter("android.intent.action.MAIN");
				filter.addCategory("android.intent.category.HOME");
				filter.addCategory("android.intent.category.DEFAULT");
				if (enable)
					devicePolicyManager.addPersistentPreferredActivity(adminComponent, filter,
							new ComponentName(getPackageName(), IOIOScript.class.getName()));
				else
					devicePolicyManager.clearPackagePersistentPreferredActivities(adminComponent, getPackageName());
			}

			// Each restriction is added when enabling unless its keyword is in the options, and is
			// cleared when disabling.
			setUserRestriction("no_safe_boot", enable && !lowerOptions.contains("safeboot"));
			setUserRestriction("no_factory_reset", enable && !lowerOptions.contains("factoryreset"));
			setUserRestriction("no_add_user", enable && !lowerOptions.contains("adduser"));
			setUserRestriction("no_physical_media", enable && !lowerOptions.contains("physicalmedia"));

			if (enable) startLockTask();
			else stopLockTask();

			if (!enable && lowerOptions.contains("removeowner")) {
				Log.v("Nxt", "Removing device owner");
				devicePolicyManager.clearDeviceOwnerApp(getPackageName());
			}
			if (lowerOptions.contains("reboot")) {
				devicePolicyManager.reboot(adminComponent);
				return;
			}
		}

		// From M onward, overlay windows need the draw-over-apps permission. The request is saved
		// and replayed from onActivityResult code 21 with an empty package list; "noperms" skips
		// this check.
		if (!lowerOptions.contains("noperms") && sdk >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
			pendingLockMode = lowerMode;
			pendingLockEnable = enable;
			pendingLockOptions = lowerOptions;
			startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
					Uri.parse("package:" + getPackageName())), 21);
			return;
		}

		WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService("window");
		if (enable) {
			// One parameter object serves both strips. It starts as a top strip displayTop pixels
			// high that is not focusable and not touch modal, so touches outside the strip reach
			// the windows below.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
			params.gravity = Gravity.TOP;
			params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = displayTop;
			params.format = PixelFormat.TRANSPARENT;

			if (lowerMode.contains("status")) {
				Log.v("Nxt", "Blocking Status bar");
				statusBarBlocker = new StatusBarBlocker(this);
				if (lowerOptions.contains("white")) statusBarBlocker.setBackgroundColor(Color.WHITE);
				else if (lowerOptions.contains("black")) statusBarBlocker.setBackgroundColor(Color.BLACK);
				windowManager.addView(statusBarBlocker, params);
			}
			// The nav strip needs a soft nav bar. "navright" gives a full-height strip
			// navBarHeight wide at the right edge; otherwise a strip of that height is placed at
			// the bottom, e.g. y = 2280 - 126 = 2154.
			if (lowerMode.contains("nav") && hasSoftNavBar) {
				Log.v("Nxt", "Blocking Nav bar");
				if (lowerMode.contains("navright")) {
					params.x = screenWidth - navBarHeight;
					params.width = navBarHeight;
					params.height = WindowManager.LayoutParams.MATCH_PARENT;
				}
				else {
					params.y = screenHeight - navBarHeight;
					params.height = navBarHeight;
				}
				navBarBlocker = new StatusBarBlocker(this);
				if (lowerOptions.contains("white")) navBarBlocker.setBackgroundColor(Color.WHITE);
				else if (lowerOptions.contains("black")) navBarBlocker.setBackgroundColor(Color.BLACK);
				windowManager.addView(navBarBlocker, params);
			}
			// Power and tasks blocking hold a full wake lock; applyConfigChange,
			// onWindowFocusChanged and onPause act on the flags.
			if (lowerMode.contains("power")) {
				Log.v("Nxt", "Blocking power key");
				chromeClient.layoutStateRef.acquireWakeLock("full,unlock");
				powerBlocked = true;
			}
			if (lowerMode.contains("tasks")) {
				Log.v("Nxt", "Blocking tasks button");
				chromeClient.layoutStateRef.acquireWakeLock("full,unlock");
				tasksBlocked = true;
			}
		}
		else {
			// Disabling removes whichever blockers exist, regardless of the mode string, and
			// always releases the wake lock.
			if (statusBarBlocker != null) {
				Log.v("Nxt", "Un-blocking Status bar");
				windowManager.removeView(statusBarBlocker);
				statusBarBlocker = null;
			}
			if (navBarBlocker != null) {
				Log.v("Nxt", "Un-blocking Nav bar");
				windowManager.removeView(navBarBlocker);
				navBarBlocker = null;
			}
			powerBlocked = false;
			tasksBlocked = false;
			chromeClient.layoutStateRef.acquireWakeLock("none");
		}
	}

	/**
	 * Builds a translucent full-screen layout that lets touches through and holds a log-style
	 * TextViewIF. It is added last, so it draws above the other children of the main layout.
	 */
	public void createDebugOverlay()
	{
		try {
			LinearLayoutIF layout = (LinearLayoutIF) chromeClient.layoutStateRef.createLayout("linear", "fillxy,touchthrough");
			debugLayout = layout;
			layout.ioioScript.setPadding(layout, 0.04F, 0.02F, 0.02F, 0.04F, null);
			debugLayout.setBackgroundColor(Color.parseColor("#aa000000"));

			ScriptController controller = chromeClient.layoutStateRef;
			String options = "Log," + (ChromeClient.useMonospaceLog ? "MonoSpace" : "") + ",fillxy,touchthrough";
			TextViewIF text = debugText = new TextViewIF(controller.context, "", -1.0F, -1.0F, options);
			debugLayout.addView(text);
			addViewAtIndex(chromeClient.layoutStateRef.script.mainLayout, debugLayout, -1);
		}
		catch (Exception e) {
			Log.e("Nxt", "Failed to create debug window", e);
		}
	}

	public void createMenuOverlay()
	{
		// Builds the menu list inside a hidden full-screen layout from menuSource. The height is
		// 0.06 of the screen per item in portrait and 0.12 otherwise, times 0.8 on tablets.
		// Example: 5 items on a portrait phone give 0.3, so the top margin 1 - 0.3 = 0.7 puts the
		// list at the bottom, 0.1 in from the left.
		try {
			setVisibility(menuLayout = (LinearLayoutIF) chromeClient.layoutStateRef.createLayout("linear", "fillxy,left,menu"), "Hide");
			boolean portrait = chromeClient.layoutStateRef.getConfigOrientation() == "Portrait";
			menuLeft = 0.1F;
			float height = menuItems.size() * (portrait ? 0.06F : 0.12F);
			menuHeight = height * (isTablet ? 0.8F : 1.0F);
			menuWidth = isTablet ? 0.3F : 0.4F;
			setMargins(menuList = (ListIF) chromeClient.layoutStateRef.createListView(menuSource, menuWidth, menuHeight, "FillXY", ","),
					menuLeft, 1.0F - menuHeight, 0.0F, 0.0F, "");
			menuList.setBackgroundColor(Color.parseColor("#222222"));
			menuList.setTextSize(18.0F, "");
			menuList.autoHide = true;
			menuLayout.addView(menuList);
			addViewAtIndex(chromeClient.layoutStateRef.script.mainLayout, menuLayout, -1);
		}
		catch (Exception e) {
			Log.e("Nxt", "Failed to create menu overlay", e);
		}
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event)
	{
		// Joystick move events
		if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 && event.getAction() == MotionEvent.ACTION_MOVE) {
			// Records each listed axis in state.axisValues, in the order of state.axes. The text
			// built alongside, including historical samples, is used only for logging.
			JoystickState state = getJoystickState(event);
			if (state != null) {
				StringBuilder builder = new StringBuilder();
				builder.append(state.device.getName());
				builder.append(" - Joystick Motion:\n");
				int historySize = event.getHistorySize();
				for (int i = 0; i < state.axes.length; i++) {
					int axis = state.axes[i];
					float value = event.getAxisValue(axis);
					state.axisValues[i] = value;
					builder.append("  ");
					builder.append(MotionEvent.axisToString(axis));
					builder.append(": ");
					for (int h = 0; h < historySize; h++) {
						builder.append(event.getHistoricalAxisValue(axis, h));
						builder.append(", ");
					}
					builder.append(value);
					builder.append("\n");
				}
				if (DebugFlags.enabled) Log.i("Nxt", builder.toString());
				if (DebugFlags.enabled) Log.d("Nxt", "Joystick moved");
			}
			// Set even when no state could be created, so later key events go through gamepad
			// handling.
			joystickUsed = true;
		}
		return super.dispatchGenericMotionEvent(event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Key names drop the KEYCODE_ prefix, so KEYCODE_VOLUME_UP becomes VOLUME_UP; this is the
		// form used by the key callback and by setBlockedKeys.
		int keyCode = event.getKeyCode();
		String keyName = KeyEvent.keyCodeToString(keyCode).replace("KEYCODE_", "");

		// The callback gets ("Down" or "Up", name, code, modifiers), where modifiers joins the
		// active ones, e.g. "ShiftCaps". Other key actions are not reported.
		if (keyCallbackName != null) {
			int action = event.getAction();
			String modifiers = (event.isShiftPressed() ? "Shift" : "") + (event.isCtrlPressed() ? "Ctrl" : "")
					+ (event.isAltPressed() ? "Alt" : "") + (event.isFunctionPressed() ? "Func" : "")
					+ (event.isCapsLockOn() ? "Caps" : "") + (event.isNumLockOn() ? "Num" : "")
					+ (event.isMetaPressed() ? "Meta" : "") + (event.isSymPressed() ? "Sym" : "");
			if (action == KeyEvent.ACTION_DOWN) {
				evaluateScript(keyCallbackName + "( \\\"Down\\\",\\\"" + keyName + "\\\"," + keyCode + ",\\\"" + modifiers + "\\\")", 0, webView);
			}
			else if (action == KeyEvent.ACTION_UP) {
				evaluateScript(keyCallbackName + "( \\\"Up\\\",\\\"" + keyName + "\\\"," + keyCode + ",\\\"" + modifiers + "\\\")", 0, webView);
			}
		}

		// Blocked keys are consumed after the callback has already seen them.
		if (blockedKeys.contains("," + keyName + ",")) return true;
		// With no joystick use and no TV, keys go straight to normal dispatch.
		if (!joystickUsed && !ChromeClient.isTV) return super.dispatchKeyEvent(event);

		JoystickState state = getJoystickState(event);
		if (state != null) {
			int action = event.getAction();
			int code = event.getKeyCode();
			// D-pad keys count as gamepad keys
			boolean gamepadKey = (code >= KeyEvent.KEYCODE_DPAD_UP && code <= KeyEvent.KEYCODE_DPAD_CENTER) || KeyEvent.isGamepadButton(code);
			// The D-pad range plus platform gamepad buttons count as gamepad keys. A first press
			// (repeat 0) is marked 1 in state.keys, and the release of a known key is marked 0.
			// Both are consumed unless passJoystickKeys is set.
			if (action == KeyEvent.ACTION_DOWN) {
				if (gamepadKey) {
					if (event.getRepeatCount() == 0) {
						String name = KeyEvent.keyCodeToString(code);
						state.keys.put(code, 1);
						if (DebugFlags.enabled) Log.i("Nxt", state.device.getName() + " - Key Down: " + name);
					}
					if (DebugFlags.enabled) Log.d("Nxt", "Joystick Key down");
					if (!passJoystickKeys) return true;
				}
			}
			else if (action == KeyEvent.ACTION_UP) {
				if (gamepadKey) {
					if (state.keys.indexOfKey(code) >= 0) {
						String name = KeyEvent.keyCodeToString(code);
						state.keys.put(code, 0);
						if (DebugFlags.enabled) Log.i("Nxt", state.device.getName() + " - Key Up: " + name);
					}
					if (DebugFlags.enabled) Log.d("Nxt", "Joystick Key up");
					if (!passJoystickKeys) return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	public void applyConfigChange()
	{
		// Re-derives layout after a rotation or size change. While powerBlocked, it only renews
		// the wake lock. Otherwise it rereads metrics, reapplies any forced density, hides the
		// menu, fixes the camera preview, resizes the webView for HTML apps and the drawers, then
		// notifies the script and the plugins ('c').
		if (DebugFlags.enabled) Log.d("Nxt", "doConfigurationChanged()");
		if (powerBlocked) {
			chromeClient.layoutStateRef.acquireWakeLock("full,unlock");
			return;
		}
		updateScreenMetrics(appContext);
		if (forcedDensity != 0) {
			if (DebugFlags.enabled) Log.d("Nxt", "resetting screen density");
			setScreenDensity(forcedDensity);
		}
		hideMenuOverlay();

		try {
			CamView camView = CamView.instance;
			if (camView != null) {
				// A previewRotation of -999 means none was set, so the camera works out its own
				// orientation; otherwise the stored rotation is reapplied.
				int rotation = camView.previewRotation;
				if (rotation != -999) {
					camView.previewRotation = rotation;
					camView.setDisplayOrientation(camView.camera, rotation);
				}
				else camView.updateOrientation();
			}
		}
		catch (Exception e) {
			Log.e("Nxt", "NotifyConfigChanged failed: " + e.toString());
		}

		if (isHtmlApp) setViewSize(webView, 1.0F, 1.0F, "");
		float width = drawerWidth;
		if (width > -1.0F) {
			setViewSize(leftDrawer, width, 1.0F, "");
			setViewSize(rightDrawer, drawerWidth, 1.0F, "");
		}
		// Once the app has started, OnConfig is sent 100 ms later; a change before that sets
		// configPending instead.
		if (chromeClient.appStarted) evaluateScript("if(typeof OnConfig=='function') OnConfig()", 100, webView);
		else configPending = true;
		notifyPlugins('c', 0, 0, null, null);
	}

	// Run a script in the given webview (or V8/Node engine), now or after a delay
	public void fireEvent(final String script, final int delay, WebView view, boolean forceView, final boolean safeRun)
	{
		try {
			// Sends a script to the right engine. useMainWebView redirects to webView unless
			// forceView is set. A null target goes to scheduleScript when client.v8 is set, or to
			// the Node runner in node mode. Otherwise the WebView runs it through
			// evaluateJavascript or a javascript: URL. safeRun affects only the Node paths.
			final WebView target = useMainWebView && !forceView ? webView : view;
			// Delayed scripts check scriptReady when they run, not when they are posted. A delay
			// below 0 posts at once and, on the evaluateJavascript path, sends the script without
			// the _Run wrapper.
			if (delay != 0) {
				if (chromeClient.scriptReady && DebugFlags.enabled) Log.d("Nxt", "Posting activity event: " + script);
				Runnable routine = new Runnable()
				{
					@Override
					public void run()
					{
						if (chromeClient.scriptReady) {
							try {
								ChromeClient client = chromeClient;
								if (client.v8 != null && target == null) {
									client.scheduleScript(runPrefix + script + runSuffix, 0);
								}
								else if (ChromeClient.nodeMode && target == null) {
									client.runNodeEvent(script, 0, safeRun);
								}
								else {
									Method method = evaluateJavascriptMethod;
									if (method != null) {
										if (delay < 0) method.invoke(target, script, null);
										else method.invoke(target, runPrefix + script + runSuffix, null);
									}
									else if (target != null) {
										target.loadUrl(runUrlPrefix + script + runSuffix);
									}
								}
							}
							catch (Exception e) {
								Log.e("Nxt", "Posted FireEvent failed!", e);
							}
						}
					}
				};
				// Example: a delay of 250 runs after 250 ms; a delay of -1 runs on the next
				// handler turn.
				if (delay < 0) handler.post(routine);
				else handler.postDelayed(routine, delay);
			}
			else if (chromeClient.scriptReady) {
				// Immediate scripts are dropped when scriptReady is false. Those for a WebView
				// with evaluateJavascript are queued in eventQueue rather than run here; otherwise
				// loadUrl is posted to the view's own thread.
				if (DebugFlags.enabled) Log.d("Nxt", "Firing activity event " + script);
				ChromeClient client = chromeClient;
				if (client.v8 != null && target == null) {
					client.scheduleScript(runPrefix + script + runSuffix, 0);
				}
				else if (ChromeClient.nodeMode && target == null) {
					ChromeClient.DelayedEventRunnable routine = new ChromeClient.DelayedEventRunnable(client, safeRun, script);
					client.handler.postDelayed(routine, 0);
				}
				else if (evaluateJavascriptMethod != null) {
					eventQueue.add(new PendingScript(runPrefix + script + runSuffix, target));
				}
				else if (target != null) {
					target.post(new Runnable()
					{
						@Override
						public void run()
						{
							target.loadUrl(runUrlPrefix + script + runSuffix);
						}
					});
				}
			}
		}
		catch (Exception e) {
			Log.e("Nxt", "FireEvent failed!", e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		try {
			if (DebugFlags.enabled) Log.d("Nxt", "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
			String script;
			WebView target;
			// The request code picks both the result data and the callback. Each case builds one
			// script and target, and the shared call below the switch sends it. Cases that return
			// early send nothing, including when their callback name is null.
			switch (requestCode) {
				case 0:
					return;
				// Device picker: the name and address come from the result extras and go to
				// deviceCallbackName.
				case 1: {
					if (resultCode != RESULT_OK) return;
					String address = intent.getExtras().getString("device_address");
					String name = intent.getExtras().getString("device_name");
					if (deviceCallbackName == null) return;
					script = deviceCallbackName + "(\\\"" + name + "\\\",\\\"" + address + "\\\")";
					target = webView;
					break;
				}
				// The overlay permission screen returns here; the saved lock request is replayed
				// only if the permission is now held.
				case 21:
					if (Settings.canDrawOverlays(this)) applyLockMode(pendingLockMode, pendingLockEnable, pendingLockOptions, "");
					return;
				// Folder tree pick: the URI is stored as _ExtUri in the spremote preferences, and
				// its read/write grant flags from the result are persisted. A cancelled pick sends
				// null to the callback.
				case 33: {
					String treeUri = null;
					if (intent != null) {
						Uri data = intent.getData();
						treeUri = data.toString();
						if (DebugFlags.enabled) Log.d("Nxt", "Tree Uri: " + treeUri);
						AndroidUtils.setStringPref(appContext, "_ExtUri", data.toString(), "spremote");
						int flags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						getContentResolver().takePersistableUriPermission(data, flags);
					}
					if (requestCallbackName == null) return;
					if (treeUri == null) script = requestCallbackName + "(null)";
					else script = requestCallbackName + "(\\\"" + treeUri + "\\\")";
					target = callbackWebView;
					break;
				}
				case 42:
					return;
				// Generic result: the intent is turned into JSON with its quotes escaped so it
				// survives the _Run("...") wrapper, then passed as a literal along with the result
				// code.
				case 66: {
					if (resultCallbackName == null) return;
					String json = AndroidUtils.intentToJson(intent).replace("\"", "\\\"");
					script = resultCallbackName + "(" + resultCode + "," + json + ")";
					target = webView;
					break;
				}
				case 71: {
					if (intent == null || resultCode != RESULT_OK) return;
					String account = intent.getStringExtra("authAccount");
					if (accountCallbackName == null) return;
					script = accountCallbackName + "(\\\"" + account + "\\\")";
					target = callbackWebView;
					break;
				}
				case 99: {
					if (resultCode != RESULT_OK) return;
					String result = intent.getExtras().getString("string_result");
					if (stringResultCallbackName == null) return;
					script = stringResultCallbackName + "(\\\"" + result + "\\\")";
					target = webView;
					break;
				}
				// Page file chooser: the URIs parsed by the platform helper go back to the page,
				// and the callback is cleared so a later request can set a new one.
				case 77: {
					ValueCallback<Uri[]> callback = fileChooserCallback;
					if (callback == null) return;
					callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
					fileChooserCallback = null;
					return;
				}
				// File pick: the callback gets the file and its name. The file is the URI string
				// under scoped storage, otherwise a path from ByteCodec; the name is the last path
				// segment, so "/sdcard/a/b.txt" gives "b.txt".
				case 78: {
					if (intent == null) return;
					Uri data = intent.getData();
					if (DebugFlags.enabled) Log.d("Nxt", "File Uri: " + data.toString());
					String path = ByteCodec.getPathFromUri(this, data);
					String file = ChromeClient.scopedStorage ? data.toString() : path;
					String name = path.substring(path.lastIndexOf("/") + 1);
					if (fileCallbackName == null) return;
					script = fileCallbackName + "(\\\"" + file + "\\\",\\\"" + name + "\\\")";
					target = callbackWebView;
					break;
				}
				// Contact pick: reads the number column "data1" and the display name from the
				// first row; the cursor is closed even when reading fails.
				case 79: {
					if (intent == null) return;
					Uri data = intent.getData();
					String[] columns = {"data1", "display_name"};
					Cursor cursor = getContentResolver().query(data, columns, null, null, null);
					String name;
					String number;
					try {
						cursor.moveToFirst();
						name = cursor.getString(cursor.getColumnIndex("display_name"));
						number = cursor.getString(cursor.getColumnIndex("data1"));
					}
					finally {
						cursor.close();
					}
					if (contactCallbackName == null) return;
					script = contactCallbackName + "(\\\"" + name + "\\\",\\\"" + number + "\\\")";
					target = callbackWebView;
					break;
				}
				// Other codes go to the web bridge, if there is one, and to the plugins as event
				// 'q' with the raw result.
				default: {
					WebBridge bridge = chromeClient.webBridge;
					if (bridge != null) bridge.onActivityResult(requestCode, resultCode, intent);
					notifyPlugins('q', requestCode, resultCode, intent, null);
					return;
				}
			}
			evaluateScript(script, 0, target);
		}
		catch (Exception e) {
			Log.e("Nxt", "Failed to handle activity result", e);
		}
	}

	@Override
	public void onBackPressed()
	{
		if (DebugFlags.enabled) Log.d("Nxt", "onBackPressed()");
		// isRunning is false while startup is held by the permission request, so Back at that
		// point ends the process.
		if (!isRunning) {
			if (DebugFlags.enabled) Log.d("Nxt", "Killing process");
			System.runFinalization();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		// OnBack is always offered to the script; handleBack decides whether the default action
		// follows.
		evaluateScript("if(typeof OnBack=='function') OnBack()", 0, webView);
		if (handleBack) {
			// A plain hosted app is moved to the back and stays alive. Remote and command-mode
			// apps release their objects and finish, and outside the isChromium case finalization
			// is run as well.
			if (!isRemoteApp && !ChromeClient.appCommandMode) {
				moveTaskToBack(true);
			}
			else {
				chromeClient.releaseAll();
				super.onBackPressed();
				if (!isChromium) {
					if (DebugFlags.enabled) Log.d("Nxt", "Finalising...");
					System.runFinalization();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (DebugFlags.enabled) Log.d("Nxt", "onCreate()");
		// appContext is stored before super.onCreate and shared through ChromeClient's static
		// field. A package name that lacks the fixed prefix switches to appCommandMode and turns
		// debug logging off.
		appContext = ChromeClient.appContext = getApplicationContext();
		super.onCreate(savedInstanceState);

		if (getPackageName().indexOf("com.lanrino.androidscript") == -1) {
			ChromeClient.appCommandMode = true;
			DebugFlags.enabled = false;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		// Read permission settings from build file
		String[] permissions = null;
		// Packaged and remote apps read user/build.json from assets. Each key is read in its own
		// try, so a bad autoPermissions value does not stop noPermsAction from loading. Only the
		// exact string "false" disables automatic requests, and a missing noPermsAction becomes
		// "".
		if (ChromeClient.appCommandMode || isRemoteApp) {
			try {
				String json = AndroidUtils.readAssetText(getAssets(), "user/build.json");
				if (json != null) {
					JSONObject object = new JSONObject(json);
					String autoPerms;
					try {
						autoPerms = object.has("autoPermissions") ? object.getString("autoPermissions") : null;
					}
					catch (Exception e) {
						autoPerms = null;
					}
					if (DebugFlags.enabled) Log.d("Nxt", "autoPermissions: " + autoPerms);
					if (autoPerms != null && autoPerms.equals("false")) autoPermissions = false;

					String action;
					try {
						action = object.has("noPermsAction") ? object.getString("noPermsAction") : null;
					}
					catch (Exception e) {
						action = null;
					}
					noPermsAction = action;
					if (DebugFlags.enabled) Log.d("Nxt", "noPermsAction: " + noPermsAction);
					if (noPermsAction == null) noPermsAction = "";
				}
			}
			catch (Exception e) {
				Log.e("Nxt", "Failed to read build file", e);
			}
		}

		// Check runtime permissions
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// From M onward, command-mode apps with autoPermissions collect every requested
			// permission that has a dangerous base protection level and is not yet granted. If any
			// remain, startup stops with isRunning false, and request 82 resumes it in
			// onRequestPermissionsResult.
			if (ChromeClient.appCommandMode) {
				if (autoPermissions) {
					Context context = appContext;
					try {
						ArrayList<String> list = new ArrayList<>();
						PackageManager packageManager = context.getPackageManager();
						String[] requestedPermissions = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
						if (requestedPermissions != null) {
							for (String permission : requestedPermissions) {
								try {
									PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, 0);
									if ((permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
										if (DebugFlags.enabled) Log.d("Nxt", "danger perm: " + permissionInfo.name);
										if (PermissionChecker.checkSelfPermission(context, permissionInfo.name) != PermissionChecker.PERMISSION_GRANTED)
											list.add(permissionInfo.name);
									}
								}
								catch (PackageManager.NameNotFoundException e) {}
							}
						}
						permissions = list.toArray(new String[0]);
					}
					catch (Exception e) {
						Log.e("Nxt", "Could not read dangerous perms " + e.getMessage());
					}
					if (permissions.length > 0) {
						isRunning = false;
						ActivityCompat.requestPermissions(this, permissions, 82);
						return;
					}
				}
			}
			else if (!isRemoteApp && PermissionChecker.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PermissionChecker.PERMISSION_GRANTED) {
				// Other non-remote apps need only storage write access, requested the same way.
				isRunning = false;
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 82);
				return;
			}
		}
		startApp();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// A menu key release sends OnMenu and plugin event 'm', then animates the overlay that
		// onKeyDown may just have created. When onKeyDown hid it instead, menuLayout is null and
		// nothing animates.
		if (!isRunning) return super.onKeyUp(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			evaluateScript("if(typeof OnMenu=='function') OnMenu()", 0, webView);
			notifyPlugins('m', 0, 0, null, null);
			LinearLayoutIF layout = menuLayout;
			if (layout != null) layout.forwardToHelper("ScaleFromBottom", null, 0);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The chosen item's title is passed to OnMenu and to the plugins; returning false lets
		// normal menu processing continue.
		evaluateScript("if(typeof OnMenu=='function') OnMenu(\\\"" + item.getTitle() + "\\\")", 0, webView);
		notifyPlugins('m', 0, 0, null, item.getTitle().toString());
		return false;
	}

	@Override
	public void onPause()
	{
		if (DebugFlags.enabled) Log.d("Nxt", "onPause()");
		super.onPause();
		// super runs first, so the lifecycle call is made even when startup never finished.
		if (!isRunning) return;

		WebView view = webView;
		// The main webView is paused only for pauseWebView apps; the other views are paused
		// through chromeClient.
		if (view != null && pauseWebView) view.onPause();
		chromeClient.pauseResumeWebViews(true);
		if (orientationListener != null) orientationListener.disable();

		// Keep task in front when the tasks button is blocked
		if (tasksBlocked) {
			((ActivityManager) appContext.getSystemService("activity")).moveTaskToFront(getTaskId(), 0);
		}
		// Cookies are synced only when a DOM webView exists.
		if (!ChromeClient.noDom && !ChromeClient.nodeMode) {
			CookieSyncManager.getInstance().sync();
		}
		evaluateScript("if(typeof OnPause=='function') OnPause()", 0, webView);
		notifyPlugins('p', 0, 0, null, null);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
	{
		// Startup permission result: the first denied permission decides. "exit" in noPermsAction
		// ends the process, and "continue" carries on as if it had been granted. Anything else
		// shows a Missing Permissions alert whose OK button exits. If every permission was
		// granted, startApp runs.
		if (requestCode == 82) {
			boolean failed = false;
			for (int i = 0; i < results.length; i++) {
				Log.v("Nxt", "DS Permission: " + permissions[i] + " was " + results[i]);
				if (results[i] == PackageManager.PERMISSION_GRANTED) continue;
				if (noPermsAction.contains("exit")) {
					if (DebugFlags.enabled) Log.d("Nxt", "Killing process");
					finish();
					System.runFinalization();
					android.os.Process.killProcess(android.os.Process.myPid());
					return;
				}
				if (!noPermsAction.contains("continue")) {
					showAlert("Missing Permissions!", "Error", "exit", 0);
					failed = true;
				}
				break;
			}
			if (!failed) {
				isRunning = true;
				startApp();
			}
			return;
		}
		// Script permission request: denied permissions are mapped to group names and joined
		// without repeats, so denied CAMERA and RECORD_AUDIO give "Camera,Record". An empty string
		// means none were denied or none had a listed group.
		if (requestCode == 83) {
			String denied = "";
			for (int i = 0; i < results.length; i++) {
				Log.v("Nxt", "DS Permission: " + permissions[i] + " was " + results[i]);
				if (results[i] != PackageManager.PERMISSION_GRANTED) {
					String permission = permissions[i];
					// The default "SMS" is kept for SEND_SMS and RECEIVE_SMS; the inner chain
					// covers the others and sets null for unlisted ones, which are then left out.
					String group = "SMS";
					if (permission.equals("android.permission.WRITE_EXTERNAL_STORAGE")) group = "Storage";
					else if (permission.equals("android.permission.ACCESS_MEDIA_LOCATION")) group = "Media";
					else if (permission.equals("android.permission.CAMERA")) group = "Camera";
					else if (!permission.equals("android.permission.SEND_SMS") && !permission.equals("android.permission.RECEIVE_SMS")) {
						if (permission.equals("android.permission.ACCESS_FINE_LOCATION")) group = "Location";
						else if (permission.equals("android.permission.READ_CONTACTS")) group = "Contacts";
						else if (permission.equals("android.permission.RECORD_AUDIO")) group = "Record";
						else if (permission.equals("android.permission.BODY_SENSORS")) group = "Body";
						else if (permission.equals("android.permission.CALL_PHONE")
								|| permission.equals("android.permission.READ_PHONE_STATE")
								|| permission.equals("android.permission.MODIFY_PHONE_STATE")
								|| permission.equals("android.permission.ACCESS_COARSE_LOCATION")) group = "Phone";
						else if (permission.equals("android.permission.GET_ACCOUNTS")) group = "Accounts";
						else if (permission.equals("android.permission.READ_CALENDAR")
								|| permission.equals("android.permission.WRITE_CALENDAR")) group = "Calendar";
						else group = null;
					}
					// contains checks the text built so far, so a group already named is not
					// appended twice.
					if (group != null && !denied.contains(group)) {
						denied = denied + (denied.length() > 0 ? "," : "") + group;
					}
				}
			}
			if (requestCallbackName != null) {
				evaluateScript(requestCallbackName + "(\\\"" + denied + "\\\")", 0, callbackWebView);
			}
		}
	}

	@Override
	public void onResume()
	{
		if (DebugFlags.enabled) Log.d("Nxt", "onResume()");
		super.onResume();
		// Returns before touching the webView while permission startup is pending.
		if (!isRunning) return;

		WebView view = webView;
		if (view != null && pauseWebView) view.onResume();
		chromeClient.pauseResumeWebViews(false);

		// The first resume follows startup, where the page's OnCreate runs, so OnResume is sent
		// only from the second resume on.
		if (!firstResume) evaluateScript("if(typeof OnResume=='function') OnResume()", 0, webView);
		firstResume = false;
		notifyPlugins('r', 0, 0, null, null);

		// The orientation listener is created once and enabled only when the device can report
		// orientation; onPause disables it.
		if (orientationListener == null) orientationListener = new OrientationListener(this, this, 3);
		if (orientationListener.canDetectOrientation()) orientationListener.enable();
	}

	public float getTextSize(TextView view, String options)
	{
		// Inverse of scaleTextSize: converts the view's pixel size to dp, then divides by the same
		// density factor. Example: 24 px at density 1.5 is 16 dp, and at 240 dpi on a phone 16 /
		// 0.86 ≈ 18.6. With "px", the raw pixel size is returned.
		if (options.indexOf("px") > -1) return view.getTextSize();
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		float size = view.getTextSize() / displayMetrics.density;
		float scale = 0.86F;
		if (screenDensity != 120) {
			if (screenDensity != 160 && screenDensity != 240) scale = 1.0F;
		}
		else scale = 0.79F;
		float tabletScale = isTablet ? 1.5F : scale;
		return size / (isNexus7 ? 1.2F : tabletScale);
	}

	@Override
	public void OnEvent(String script, boolean delayed, String extra)
	{
		// Runs on chromeClient.backWebView, with a 1 ms delay when delayed is true.
		evaluateScript(script, delayed ? 1 : 0, chromeClient.backWebView);
	}

	public static String getVisibilityName(View view)
	{
		if (view.getVisibility() == View.INVISIBLE) return "Hide";
		if (view.getVisibility() == View.GONE) return "Gone";
		return "Show";
	}

	// Remove a layout and release the objects it holds
	public static void removeViewAndRelease(ViewGroup parent, View view, boolean releaseChildren)
	{
		// When releaseChildren is set, deviceMap entries for the view itself and for linked
		// descendants are dropped; removing through the iterator keeps the map walk valid. Only
		// holders with next set, as addReleasableView does, are tested for descent. The view is
		// removed from its parent in every case.
		if (releaseChildren) {
			Iterator<WebViewHolder> it = ChromeClient.deviceMap.values().iterator();
			while (it.hasNext()) {
				WebViewHolder holder = it.next();
				Object data = holder.data;
				if (data == view) {
					if (DebugFlags.enabled) Log.d("Nxt", "Releasing object");
				}
				else {
					if (holder.next == null || !isDescendantOf((View) data, view)) continue;
					if (DebugFlags.enabled) Log.d("Nxt", "Releasing child object");
				}
				it.remove();
			}
		}
		parent.removeView(view);
	}

	public static void setGradientBackground(View view, String color1, String color2, String options)
	{
		// Options are checked in a fixed order and the first direction found wins; with none, the
		// gradient runs top to bottom. Colors go through Color.parseColor, which throws on bad
		// input.
		String opts = options.toLowerCase(Locale.ROOT);
		GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;
		if (opts.indexOf("bottom-top") > -1) orientation = GradientDrawable.Orientation.BOTTOM_TOP;
		else if (opts.indexOf("bl-tr") > -1) orientation = GradientDrawable.Orientation.BL_TR;
		else if (opts.indexOf("br-tl") > -1) orientation = GradientDrawable.Orientation.BR_TL;
		else if (opts.indexOf("left-right") > -1) orientation = GradientDrawable.Orientation.LEFT_RIGHT;
		else if (opts.indexOf("right-left") > -1) orientation = GradientDrawable.Orientation.RIGHT_LEFT;
		else if (opts.indexOf("tl-br") > -1) orientation = GradientDrawable.Orientation.TL_BR;
		else if (opts.indexOf("top-bottom") > -1) orientation = GradientDrawable.Orientation.TOP_BOTTOM;
		else if (opts.indexOf("tr-bl") > -1) orientation = GradientDrawable.Orientation.TR_BL;

		GradientDrawable drawable = new GradientDrawable(orientation,
				new int[]{Color.parseColor(color1), Color.parseColor(color2)});
		drawable.setDither(true);
		view.setBackgroundDrawable(drawable);
	}

	public static void setBackgroundColor(View view, int color)
	{
		view.setBackgroundColor(color);
	}

	public static native int GetClock(int clock);

	public static void setColorFilter(View view, int color, String mode)
	{
		// The mode name is upper-cased and must match a PorterDuff.Mode constant, so "multiply"
		// becomes MULTIPLY. An unknown name throws from valueOf, and the view must have a
		// background.
		String upperMode = mode.toUpperCase(Locale.ROOT);
		view.getBackground().setColorFilter(color, PorterDuff.Mode.valueOf(upperMode));
	}

	public static void setLayoutOptions(View view, String options, String defaultOptions)
	{
		String opts = options.toLowerCase(Locale.ROOT);
		String defaults = defaultOptions.toLowerCase(Locale.ROOT);
		// Defaults apply only when the options give neither fill nor wrap. "fillxy" is tested
		// before "fillx" because it also contains that text. Every case creates fresh LinearLayout
		// params, which drops earlier margins.
		if (opts.indexOf("fill") == -1 && opts.indexOf("wrap") == -1) opts = defaults;
		view.setLayoutParams(opts.indexOf("fillxy") > -1 ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0F)
				: opts.indexOf("fillx") > -1 ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0F)
				: opts.indexOf("filly") > -1 ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0F)
				: new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public static void setTextColor(TextView view, int color)
	{
		view.setTextColor(color);
	}

	public static void setVisibility(View view, String mode)
	{
		// The comparison ignores case: "Hide" gives INVISIBLE, "Gone" gives GONE, and anything
		// else VISIBLE.
		view.setVisibility(mode.compareToIgnoreCase("hide") == 0 ? View.INVISIBLE : mode.compareToIgnoreCase("gone") == 0 ? View.GONE : View.VISIBLE);
	}

	// Scale a text size to suit the screen density
	public static float scaleTextSize(float size)
	{
		// Density factor: 0.79 at 120 dpi, 0.86 at 160 or 240 dpi, and 1.0 otherwise. Tablets use
		// 1.5, and the isNexus7 model match uses 1.2 over both. Example: 14 at 240 dpi on a phone
		// gives 12.04.
		float scale = 0.86F;
		if (screenDensity != 120) {
			if (screenDensity != 160 && screenDensity != 240) scale = 1.0F;
		}
		else scale = 0.79F;
		float tabletScale = isTablet ? 1.5F : scale;
		return size * (isNexus7 ? 1.2F : tabletScale);
	}

	// Text size relative to the shorter ("s") or longer screen side
	public static int scaledTextPixels(float size, String side)
	{
		// Example: size 20 with side "s" on a 1080x2211 usable area gives round(20 × 1.7 × 1080 /
		// 1000) = 37 px. Any other side uses the longer edge.
		return (int) Math.round(size * 1.7 * (side.equals("s") ? Math.min(usableWidth, usableHeight) : Math.max(usableWidth, usableHeight)) / 1000.0);
	}

	public static float toTextPixels(Context context, float size, String unit)
	{
		// A unit of null, "" or "undefined" (as JavaScript may send) falls back to scaleTextSize
		// in sp.
		if (unit != null && !unit.equals("") && !unit.equals("undefined")) {
			return AndroidUtils.toPixels(context, size, unit);
		}
		return AndroidUtils.toPixels(context, scaleTextSize(size), "sp");
	}

	// True if view is a direct or indirect child of parent
	public static boolean isDescendantOf(View view, View parent)
	{
		// Walks up the parent chain recursively. It returns false on reaching a parent that is not
		// a View, such as the window root, or a detached view.
		ViewParent viewParent = view.getParent();
		if (viewParent != null && viewParent instanceof View) {
			if (viewParent == parent) return true;
			if (isDescendantOf((View) viewParent, parent)) return true;
		}
		return false;
	}

	public static void addViewAtIndex(ViewGroup layout, View view, int index)
	{
		if (index > -1) layout.addView(view, index);
		else layout.addView(view);
	}

	public static void addReleasableView(ViewGroup layout, WebViewHolder parent, WebViewHolder child, int index)
	{
		// Setting child.next to parent is what lets removeViewAndRelease find and drop this child
		// when an ancestor layout is removed.
		if (index > -1) layout.addView((View) child.data, index);
		else layout.addView((View) child.data);
		child.next = parent;
	}

	public void setRadialGradientBackground(View view, float centerX, float centerY, float radius, String color1, String color2, String options)
	{
		// Center values are fractions of the drawable bounds, while the radius is a fraction of
		// usableWidth: 0.5 on 1080 px gives 540.
		String opts = options.toLowerCase(Locale.ROOT);
		GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TL_BR;
		if (opts.indexOf("bottom-top") > -1) orientation = GradientDrawable.Orientation.BOTTOM_TOP;
		else if (opts.indexOf("bl-tr") > -1) orientation = GradientDrawable.Orientation.BL_TR;
		else if (opts.indexOf("br-tl") > -1) orientation = GradientDrawable.Orientation.BR_TL;
		else if (opts.indexOf("left-right") > -1) orientation = GradientDrawable.Orientation.LEFT_RIGHT;
		else if (opts.indexOf("right-left") > -1) orientation = GradientDrawable.Orientation.RIGHT_LEFT;
		else if (opts.indexOf("tl-br") > -1) orientation = GradientDrawable.Orientation.TL_BR;
		else if (opts.indexOf("top-bottom") > -1) orientation = GradientDrawable.Orientation.TOP_BOTTOM;
		else if (opts.indexOf("tr-bl") > -1) orientation = GradientDrawable.Orientation.TR_BL;

		GradientDrawable drawable = new GradientDrawable(orientation,
				new int[]{Color.parseColor(color1), Color.parseColor(color2)});
		drawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		drawable.setGradientRadius((int) (radius * usableWidth));
		drawable.setGradientCenter(centerX, centerY);
		drawable.setDither(true);
		view.setBackgroundDrawable(drawable);
	}

	public void setBackgroundAlpha(View view, float alpha)
	{
		// Alpha 0..1 becomes 0..255 by truncation, so 0.5 gives 127.
		view.getBackground().setAlpha((int) (alpha * 255.0F));
	}

	public native int InitGles();

	public void setMargins(View view, float left, float top, float right, float bottom, String unit)
	{
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		// Margins are applied only when the params are exactly LinearLayout.LayoutParams; other
		// types, subclasses included, are left as they are. Without a unit, horizontal fractions
		// use usableWidth and vertical ones usableHeight.
		if (layoutParams.getClass() == LinearLayout.LayoutParams.class) {
			if (unit != null && unit.length() > 0) {
				((LinearLayout.LayoutParams) layoutParams).setMargins((int) AndroidUtils.toPixels(appContext, left, unit),
						(int) AndroidUtils.toPixels(appContext, top, unit), (int) AndroidUtils.toPixels(appContext, right, unit),
						(int) AndroidUtils.toPixels(appContext, bottom, unit));
			}
			else {
				((LinearLayout.LayoutParams) layoutParams).setMargins((int) (left * usableWidth), (int) (top * usableHeight),
						(int) (right * usableWidth), (int) (bottom * usableHeight));
			}
			view.setLayoutParams(layoutParams);
		}
	}

	public void setPadding(View view, float left, float top, float right, float bottom, String unit)
	{
		int leftPx;
		int topPx;
		int rightPx;
		float bottomPx;
		// Same unit rule as setMargins; for example, 0.04 of 1080 gives 43 px of left padding.
		if (unit != null && unit.length() > 0) {
			leftPx = (int) AndroidUtils.toPixels(appContext, left, unit);
			topPx = (int) AndroidUtils.toPixels(appContext, top, unit);
			rightPx = (int) AndroidUtils.toPixels(appContext, right, unit);
			bottomPx = AndroidUtils.toPixels(appContext, bottom, unit);
		}
		else {
			leftPx = (int) (left * usableWidth);
			topPx = (int) (top * usableHeight);
			rightPx = (int) (right * usableWidth);
			bottomPx = bottom * usableHeight;
		}
		view.setPadding(leftPx, topPx, rightPx, (int) bottomPx);
	}

	public void setPosition(View view, float left, float top, float width, float height, String options) throws Exception
	{
		// A view with no parent yet is accepted; one inside any other layout type throws.
		ViewParent parent = view.getParent();
		if (parent != null && !(parent instanceof AbsoluteLayoutIF)) {
			throw new Exception("SetPosition only works in Absolute layouts!");
		}
		String opts = options.toLowerCase(Locale.ROOT);
		// When width and height are both 0 or more, a new size is set. If either is negative, the
		// current layout width and height are kept and the view is only moved. "px" takes values
		// as pixels; otherwise they are usable-screen fractions.
		if (!(width < 0.0F) && !(height < 0.0F)) {
			view.setLayoutParams(opts.contains("px")
					? new AbsoluteLayout.LayoutParams((int) width, (int) height, (int) left, (int) top)
					: new AbsoluteLayout.LayoutParams((int) (width * usableWidth), (int) (height * usableHeight),
					(int) (left * usableWidth), (int) (top * usableHeight)));
		}
		else {
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			view.setLayoutParams(opts.contains("px")
					? new AbsoluteLayout.LayoutParams(layoutParams.width, layoutParams.height, (int) left, (int) top)
					: new AbsoluteLayout.LayoutParams(layoutParams.width, layoutParams.height,
					(int) (left * usableWidth), (int) (top * usableHeight)));
		}
	}

	public void setTextSize(TextView view, float size, String options)
	{
		// Unit order: px first, then sp, dip/dp, mm and pt. "pl" and "ps" scale by the longer or
		// shorter screen edge through scaledTextPixels and then set pixels. With no unit,
		// scaleTextSize is applied and set in sp, the default unit of setTextSize(float).
		String unit = options.toLowerCase(Locale.ROOT);
		if (!unit.contains("px")) {
			if (unit.contains("sp")) {
				view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
				return;
			}
			if (unit.contains("dip") || unit.contains("dp")) {
				view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
				return;
			}
			if (unit.contains("mm")) {
				view.setTextSize(TypedValue.COMPLEX_UNIT_MM, size);
				return;
			}
			if (unit.contains("pt")) {
				view.setTextSize(TypedValue.COMPLEX_UNIT_PT, size);
				return;
			}
			String side;
			if (unit.contains("pl")) side = "l";
			else if (unit.contains("ps")) side = "s";
			else {
				view.setTextSize(scaleTextSize(size));
				return;
			}
			size = scaledTextPixels(size, side);
		}
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	@Override
	public void OnDebug(String msg)
	{
		if (DebugFlags.enabled) Log.d("Nxt", msg);
		// Messages are split on form feeds with limit -1, so trailing empty fields are kept, and
		// are sent to the controller's debug log only for remote apps; OnError does the same with
		// the error flag added.
		if (isRemoteApp) chromeClient.layoutStateRef.debugLog(msg.split("\f", -1), false);
	}

	@Override
	public void OnError(String msg)
	{
		if (DebugFlags.enabled) Log.d("Nxt", msg);
		if (isRemoteApp) chromeClient.layoutStateRef.debugLog(msg.split("\f", -1), false, true);
	}

	@Override
	public void OnEvent(String script, int delay, WebView view, boolean safeRun)
	{
		fireEvent(script, delay, view, false, safeRun);
	}

	@Override
	public void OnEvent(String id, String callback, String args)
	{
		callObject(id, callback, args, 0);
	}

	@Override
	public void OnEvent(String id, String callback, String args, int delay)
	{
		callObject(id, callback, args, delay);
	}

	@Override
	public void OnEvent(String script, boolean delayed)
	{
		evaluateScript(script, delayed ? 1 : 0, webView);
	}

	public void Post_Invalidate(View view)
	{
		view.invalidate();
	}

	public final void startBackgroundThread()
	{
		// Runs ServerThreadRunnable on a new thread; startApp starts it before
		// ChromeClient.initialize.
		new Thread(new ServerThreadRunnable(this)).start();
	}

	public native int StartupJNI(Object owner, Object view, Object data, String path);

	public void setRootBackgroundColor(int color)
	{
		mainLayout.setBackgroundColor(color);
	}

	public void setRootBackgroundImage(String file, String options) throws Exception
	{
		setBackgroundImage(mainLayout, file, options);
	}

	public void setScreenDensity(int dpi)
	{
		// Changes the resource configuration to the given dpi and records it in forcedDensity, so
		// applyConfigChange can reapply it after the metrics are reread.
		Configuration configuration = getResources().getConfiguration();
		screenDensity = dpi;
		configuration.densityDpi = dpi;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		metrics.density = dpi;
		getBaseContext().getResources().updateConfiguration(configuration, metrics);
		forcedDensity = dpi;
	}

	public void setEventCallback(String callback)
	{
		eventCallbackName = callback;
	}

	public void setOnKey(String callback)
	{
		keyCallbackName = callback;
	}

	public void setOnShowKeyboard(String callback)
	{
		keyboardCallbackName = callback;
	}

	public void setUserAgent(String agent)
	{
		webSettings.setUserAgentString(agent);
	}

	public void setHttpAuth(String user, String password)
	{
		httpUser = user;
		httpPassword = password;
	}

	public void showMenuOverlay()
	{
		// Builds the menu only when none is shown and items exist. The animation is posted, so it
		// runs on a later handler turn after the new layout has been attached.
		if (menuLayout == null && menuItems.size() > 0) {
			createMenuOverlay();
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					LinearLayoutIF layout = menuLayout;
					if (layout != null) layout.forwardToHelper("ScaleFromBottom", null, 0);
				}
			});
		}
	}

	public void startApp()
	{
		// Main startup, run from onCreate or after permissions are granted. Order matters. Options
		// set the mode flags first. The content view must exist before updateScreenMetrics and the
		// webView settings. ChromeClient is created and initialized before the JS interface and
		// the main page load. onNewIntent runs last.
		int sdk = Build.VERSION.SDK_INT;
		if (DebugFlags.enabled) Log.d("Nxt", "Start()");
		isChromium = Build.BRAND != null && Build.BRAND.contains("chromium")
				&& Build.MANUFACTURER != null && Build.MANUFACTURER.contains("chromium");
		if (DebugFlags.enabled) Log.d("Nxt", "model:" + Build.MODEL);

		ChromeClient.isTV = ((UiModeManager) getSystemService("uimode")).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
		if (DebugFlags.enabled) Log.d("Nxt", "TV = " + ChromeClient.isTV);

		// Get app options from the options file
		if (appOptions == null) appOptions = "";
		String ops = AndroidUtils.readAssetText(getAssets(), "ops");
		if (ops != null) appOptions = appOptions + "," + ops;
		if (DebugFlags.enabled) Log.d("Nxt", "App options = " + appOptions);

		// Options are matched as substrings of the comma list, so "nodom" also passes the "node"
		// test and sets nodeMode. Options from the ops asset are appended after any preset ones.
		if (appOptions.contains("nodom")) ChromeClient.noDom = ChromeClient.forceV8 = true;
		if (appOptions.contains("node")) ChromeClient.nodeMode = true;
		if (appOptions.contains("pause")) pauseWebView = true;
		if (appOptions.contains("debug")) DebugFlags.enabled = true;
		if (appOptions.contains("game")) DebugFlags.game = true;
		if (appOptions.contains("portrait")) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (appOptions.contains("landscape")) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		if (firstInstance == null) firstInstance = this;
		currentInstance = this;
		appName = AndroidUtils.getAppName(appContext);
		if (DebugFlags.enabled) Log.d("Nxt", "App name = " + appName);

		// Clear the temp dir
		if (DebugFlags.enabled) Log.d("Nxt", "Deleting temp dir" + getFilesDir() + "/tmp");
		// The private tmp folder is emptied at each start.
		AndroidUtils.deletePath(getFilesDir() + "/tmp", "");

		// Detect scoped storage by trying to create a folder on the sdcard
		String scoped = AndroidUtils.getStringPref(appContext, "_Scoped", "", "spremote");
		if (scoped.equals("")) {
			try {
				File file = new File("/sdcard/." + appName.replace(" ", "_") + "_sd_temp");
				if (!file.exists()) {
					file.mkdirs();
					ChromeClient.scopedStorage = !file.exists();
					file.delete();
				}
			}
			catch (Exception e) {
				ChromeClient.scopedStorage = true;
			}
			AndroidUtils.setStringPref(appContext, "_Scoped", ChromeClient.scopedStorage ? "true" : "false", "spremote");
		}
		else ChromeClient.scopedStorage = AndroidUtils.toBoolean(scoped);
		if (DebugFlags.enabled) Log.d("Nxt", "Scoped Storage = " + ChromeClient.scopedStorage);

		// Packaged apps use a fixed main script named after the app: in the node folder for node
		// mode, otherwise under /assets/user/, e.g. "/assets/user/My App.js".
		if (ChromeClient.appCommandMode && !skipDefaultScript) {
			mainScriptPath = (ChromeClient.nodeMode ? appContext.getDir("node", MODE_PRIVATE).getAbsolutePath() + "/" : "/assets/user/")
					+ appName + ".js";
		}
		getPackageName().indexOf("com.lanrino.droidscriptj");
		if (!ChromeClient.appCommandMode) AndroidUtils.fileExists("/sdcard/" + appName + "/tester", mainDir);

		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		if (sdk >= Build.VERSION_CODES.N) {
			try {
				StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
			}
			catch (Exception e) {
				Log.e("Nxt", "Failed to enable Uri exposure", e);
			}
		}
		else {
			try {
				StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
			}
			catch (Exception e) {
				Log.e("Nxt", "Failed to enable Uri exposure", e);
			}
		}

		// Uncaught exceptions on any thread are only logged, in place of the platform's default
		// handler.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread thread, Throwable e)
			{
				Log.e("Nxt", "DS-Uncaught Exception: ", e);
			}
		});

		try {
			if (DebugFlags.enabled) Log.d("Nxt", "Setting hardware acceleration...");
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		catch (Exception e) {
			Log.e("Nxt", "Could not activate Hardware acceleration!", e);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
		setContentView(com.tma.app1tma.R.layout.main);

		// Register for broadcasts
		IntentFilter intentFilter;
		BroadcastReceiver receiver;
		// The hosted build listens for appName + "_DsCmd" with ipcReceiver; remote and packaged
		// apps listen for appName + "_AppCmd" with appReceiver.
		if (!isRemoteApp && !ChromeClient.appCommandMode) {
			if (DebugFlags.enabled) Log.d("Nxt", "Registering for broadcasts from Apps: " + appName + "_DsCmd");
			intentFilter = new IntentFilter(appName + "_DsCmd");
			receiver = ipcReceiver;
		}
		else {
			if (DebugFlags.enabled) Log.d("Nxt", "Registering for broadcasts: " + appName + "_AppCmd");
			intentFilter = new IntentFilter(appName + "_AppCmd");
			receiver = appReceiver;
		}
		// Only senders holding the app's signature permission reach them, so no other app runs script here
		registerReceiver(receiver, intentFilter, getPackageName() + ".permission.APP_COMMAND", null);

		// Get views
		if (DebugFlags.enabled) Log.d("Nxt", "Finding views");
		drawerLayout = (DrawerLayout) findViewById(com.tma.app1tma.R.id.drawer_layout);
		leftDrawer = (FrameLayout) findViewById(com.tma.app1tma.R.id.left_drawer);
		rightDrawer = (FrameLayout) findViewById(com.tma.app1tma.R.id.right_drawer);
		mainLayout = (FrameLayout) findViewById(com.tma.app1tma.R.id.main);

		// Lock drawers and set their shadows
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs after layout and locks both drawers closed, so they cannot be swiped open.
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, leftDrawer);
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightDrawer);
				drawerLayout.setDrawerShadow(getResources().getDrawable(com.tma.app1tma.R.drawable.shadow_left), Gravity.LEFT);
				drawerLayout.setDrawerShadow(getResources().getDrawable(com.tma.app1tma.R.drawable.shadow_right), Gravity.RIGHT);
			}
		});

		if (DebugFlags.enabled) Log.d("Nxt", "Adding drawer listener");
		// Drawer open and close events reach OnDrawer('Left' or 'Right', 'Open' or 'Closed') after
		// 250 ms; slides and state changes are ignored.
		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener()
		{
			@Override
			public void onDrawerStateChanged(int newState) {}

			@Override
			public void onDrawerOpened(View drawerView)
			{
				evaluateScript("if(typeof OnDrawer=='function') OnDrawer("
						+ (drawerView == leftDrawer ? "'Left'" : "'Right'") + ",'Open')", 250, webView);
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {}

			@Override
			public void onDrawerClosed(View drawerView)
			{
				evaluateScript("if(typeof OnDrawer=='function') OnDrawer("
						+ (drawerView == leftDrawer ? "'Left'" : "'Right'") + ",'Closed')", 250, webView);
			}
		});

		// Detect 180 degree rotations, which give no configuration change
		DisplayManager.DisplayListener rotationListener = new DisplayManager.DisplayListener()
		{
			@Override
			public void onDisplayAdded(int displayId) {}

			@Override
			public void onDisplayChanged(int displayId)
			{
				// Works together with onConfigurationChanged. With "detect180", display changes
				// drive applyConfigChange and onConfigurationChanged skips it, so each change is
				// handled once.
				if (appOptions.contains("detect180")) applyConfigChange();
			}

			@Override
			public void onDisplayRemoved(int displayId) {}
		};
		((DisplayManager) appContext.getSystemService("display")).registerDisplayListener(rotationListener, null);

		// Apply theme
		try {
			// Later options win: "dark" replaces "light", which replaces "holo", and "mui"
			// overrides the dialog and back colors. Colors are longs so any ARGB value fits as a
			// non-negative number and -1 can mean unset; they are cast to int when applied.
			if (appOptions.contains("holo")) ChromeClient.darkTheme = new ThemeConfig("Holo");
			if (appOptions.contains("light")) {
				ChromeClient.darkTheme = new ThemeConfig("Light");
				if (appOptions.contains("mui")) {
					ThemeConfig theme = ChromeClient.darkTheme;
					theme.dialogColor = 4294309365L;
					theme.backColor = 4294309365L;
				}
			}
			if (appOptions.contains("dark")) {
				ChromeClient.darkTheme = new ThemeConfig("Dark");
				if (appOptions.contains("mui")) {
					ThemeConfig theme = ChromeClient.darkTheme;
					theme.dialogColor = 4279374354L;
					theme.backColor = 4279374354L;
				}
			}
			// A theme background image takes priority over a back color.
			ThemeConfig theme = ChromeClient.darkTheme;
			String backImage = theme.backgroundImage;
			if (backImage != null) setRootBackgroundImage(backImage, theme.backgroundOptions);
			else {
				long backColor = theme.backColor;
				if (backColor > -1L) setRootBackgroundColor((int) backColor);
			}
		}
		catch (Exception e) {
			if (DebugFlags.enabled) Log.e("Nxt", "failed to set background", e);
		}

		// Watch for keyboard and screen size changes
		mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// The keyboard callback fires only when visibility changes, and receives true or
				// false.
				if (keyboardCallbackName != null) {
					boolean shown = AndroidUtils.isKeyboardShown(mainLayout);
					if (shown != keyboardShown) evaluateScript(keyboardCallbackName + "(" + shown + ")", 0, webView);
					keyboardShown = shown;
				}
				// When screen-size detection is on, a change in the visible frame re-runs
				// applyConfigChange; the first pass only records the frame.
				if (ChromeClient.detectScreenSize) {
					Rect rect = new Rect();
					getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
					if (lastVisibleFrame != null
							&& (rect.width() != lastVisibleFrame.width() || rect.height() != lastVisibleFrame.height())) {
						applyConfigChange();
						OnDebug("Screen size Changed!");
					}
					lastVisibleFrame = rect;
				}
			}
		});

		// Create the webview
		if (!ChromeClient.noDom && !ChromeClient.nodeMode) {
			if (DebugFlags.enabled) Log.d("Nxt", "Creating webview");
			// The webView starts transparent, at zero size at 0,0; HTML, hybrid and p5Mode apps
			// resize it to full screen later. On P and later, remote and other apps get separate
			// WebView data folder suffixes.
			if (sdk >= Build.VERSION_CODES.P) WebView.setDataDirectorySuffix(isRemoteApp ? "sub" : "main");
			(webView = new WebView(this)).setLayoutParams(new AbsoluteLayout.LayoutParams(0, 0, 0, 0));
			webView.setBackgroundColor(Color.TRANSPARENT);
			if (DebugFlags.enabled) Log.d("Nxt", "Adding webview");
			mainLayout.addView(webView);
			statusText = new TextView(appContext);
		}
		// Metrics are read after the content view exists and before any fractional sizing below.
		updateScreenMetrics(appContext);

		if (!ChromeClient.noDom && !ChromeClient.nodeMode) {
			(webSettings = webView.getSettings()).setSaveFormData(false);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setSupportZoom(false);
			webSettings.setDomStorageEnabled(true);
			webSettings.setDatabaseEnabled(true);
			webSettings.setBlockNetworkImage(false);
			webSettings.setLoadsImagesAutomatically(true);
			webSettings.setGeolocationEnabled(true);
			webSettings.setAllowFileAccess(true);
			webSettings.setAllowContentAccess(true);
			webSettings.setAllowFileAccessFromFileURLs(true);
			webSettings.setAllowUniversalAccessFromFileURLs(true);
			webSettings.setMediaPlaybackRequiresUserGesture(false);
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

			if (appOptions != null && appOptions.indexOf("p5") > -1) ChromeClient.p5Mode = true;
			if (ChromeClient.p5Mode) {
				if (DebugFlags.enabled) Log.d("Nxt", "Using p5");
				webSettings.setLoadWithOverviewMode(true);
				webSettings.setUseWideViewPort(true);
				webView.setVerticalScrollBarEnabled(false);
				webView.setHorizontalScrollBarEnabled(false);
			}
			if (appOptions.contains("usebrowser")) openInBrowser = true;

			// Uses a hardware layer, and clears history, form data and cache at each start.
			webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			webView.clearHistory();
			webView.clearFormData();
			webView.clearCache(true);

			// Download files with the download manager
			webView.setDownloadListener(new DownloadListener()
			{
				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
				{
					if (DebugFlags.enabled) Log.d("Nxt", "Downloading file: " + url);
					if (DebugFlags.enabled) Log.d("Nxt", "  contentDisposition: " + contentDisposition);
					// The file name comes from the last URL segment; when that has no dot, the
					// text after "=" in Content-Disposition is used. Example: ".../get?id=3" with
					// 'attachment; filename="a.pdf"' saves a.pdf into Downloads. Non-HTTP(S) URLs
					// are ignored.
					String filename = url.substring(url.lastIndexOf("/") + 1);
					if (contentDisposition != null && contentDisposition.indexOf("=") != -1) {
						if (!filename.contains(".")) filename = contentDisposition.split("=")[1];
						filename = filename.replace("\"", "");
					}
					String scheme = Uri.parse(url).getScheme();
					if (!"http".equals(scheme) && !"https".equals(scheme)) return;
					DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
					request.allowScanningByMediaScanner();
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
					((DownloadManager) getSystemService("download")).enqueue(request);
				}
			});
		}

		if (DebugFlags.enabled) Log.d("Nxt", "Creating ChromeClient");
		// ChromeClient keeps back-references to this activity; for DOM apps it is also the
		// webView's chrome client.
		ChromeClient client = new ChromeClient();
		chromeClient = client;
		client.ioioScript = this;
		client.context = this;
		if (!ChromeClient.noDom && !ChromeClient.nodeMode) {
			webView.setWebChromeClient(client);
			webView.setWebViewClient(new AppWebViewClient());
			try {
				evaluateJavascriptMethod = webView.getClass().getMethod("evaluateJavascript", String.class, ValueCallback.class);
			}
			catch (Exception e) {
				if (DebugFlags.enabled) Log.d("Nxt", "WARNING: evaluateJavascript not available");
			}
			try {
				// Remote debugging of web contents is switched on for remote apps outside
				// appCommandMode.
				if (isRemoteApp && !ChromeClient.appCommandMode) {
					WebView.class.getMethod("setWebContentsDebuggingEnabled", boolean.class).invoke(null, Boolean.TRUE);
				}
			}
			catch (Exception e) {
				if (DebugFlags.enabled) Log.d("Nxt", "Failed to enable remote debug");
			}
		}
		startBackgroundThread();

		if (DebugFlags.enabled) Log.d("Nxt", "Initialising chromeclient");
		// If initialize returns true, startup ends here, before cookies, the JS interface or the
		// main page are set up.
		if (chromeClient.initialize(this, this, null, webView)) return;

		if (!ChromeClient.noDom && !ChromeClient.nodeMode) {
			CookieManager.getInstance().setAcceptCookie(true);
			CookieManager.setAcceptFileSchemeCookies(true);
		}

		// Runtime flags from options
		if (appOptions != null) {
			if (appOptions.indexOf("debug") > -1) chromeClient.layoutStateRef.errorLogging = true;
			if (appOptions.indexOf("remote") > -1) chromeClient.layoutStateRef.debugLogging = true;
			if (appOptions.indexOf("overlay") > -1) overlayMode = true;
			if (appOptions.indexOf("game") > -1) DebugFlags.game = true;
			appOptions.indexOf("SmartWatch1");
		}

		// Exposes JsObject to page script as _gfx when a DOM webView exists.
		JsObject object = jsObject = new JsObject();
		if (!ChromeClient.noDom && !ChromeClient.nodeMode) webView.addJavascriptInterface(object, "_gfx");

		// Check if the app is new or updated
		float oldVersion = AndroidUtils.getFloatPref(appContext, "Version", 0.0F, appName + ".Sys");
		float version = ChromeClient.appVersion;
		boolean isNew = oldVersion < version && !isRemoteApp;
		AndroidUtils.setFloatPref(appContext, "Version", version, appName + ".Sys");
		ChromeClient.isNewVersion = isNew;
		if (DebugFlags.enabled) Log.d("Nxt", "New Version = " + ChromeClient.isNewVersion);
		if (ChromeClient.isNewVersion) chromeClient.layoutStateRef.extractPlugins();
		if (ChromeClient.isNewVersion) chromeClient.layoutStateRef.extractDex();

		String scripts = "<script language='JavaScript' src='file:///android_asset/app.js'></script>"
				+ "<script language='JavaScript' src='file:///android_asset/nxt.js'></script>"
				+ "<script language='JavaScript' src='file:///android_asset/tabs.js'></script>"
				+ "<script language='JavaScript' src='file:///android_asset/ws.js'></script>"
				+ "<script language='JavaScript' src='file:///android_asset/bws.js'></script>"
				+ "<script language='JavaScript' src='file:///android_asset/util.js'></script>"
				+ "<script language='JavaScript' src='file:///android_asset/asset.js'></script>"
				+ "<script language='JavaScript' src='file:///android_asset/dlg.js'></script>"
				+ "<script language='JavaScript' src='file:///android_asset/es6.js'></script>"
				+ "<script language='JavaScript' src='file:///android_asset/Libs/Tween.js'></script>"
				+ "<script language='JavaScript' src='file:///android_asset/twn.js'></script>";
		if (appOptions.contains("mui")) {
			scripts = scripts + "<script language='JavaScript' src='file:///android_asset/mui.js'></script>";
		}

		// Set main script file and folder
		String mainFile = "/assets/" + appName + ".js";
		if (mainScriptPath != null) mainFile = mainScriptPath;
		mainScriptPath = mainFile;
		chromeClient.mainFile = mainFile;
		// Example: "/assets/user/My App.js" gives the title "My App.js" and mainDir
		// "/android_asset/user/".
		String title = mainFile.substring(mainFile.lastIndexOf("/") + 1);
		mainDir = mainFile.replace(title, "").replace("/assets/", "/android_asset/");
		if (DebugFlags.enabled) Log.d("Nxt", "Main dir = " + mainDir);

		// appName2 is the app name in command mode and otherwise the title without its extension.
		// An asset named appName2 + ".html" in mainDir makes this an HTML app that loads that page
		// instead.
		chromeClient.appName2 = ChromeClient.appCommandMode ? appName : title.substring(0, title.lastIndexOf("."));
		if (AndroidUtils.assetExists(getAssets(), chromeClient.appName2 + ".html", mainDir)) {
			if (DebugFlags.enabled) Log.d("Nxt", "HTML App detected");
			isHtmlApp = true;
			pauseWebView = true;
			mainFile = mainFile.replace(".js", ".html");
			title = title.replace(".js", ".html");
		}
		if (appOptions.contains("hybrid")) {
			if (DebugFlags.enabled) Log.d("Nxt", "Hybrid App detected");
			isHybridApp = true;
			pauseWebView = true;
		}
		if (DebugFlags.enabled) Log.d("Nxt", "Main file = " + mainFile);
		if (DebugFlags.enabled) Log.d("Nxt", "Main title = " + title);
		if (DebugFlags.enabled) Log.d("Nxt", "App title = " + chromeClient.appName2);

		if (isRemoteApp) AndroidUtils.setStringPref(appContext, "_CurApp", chromeClient.appName2, "spremote");
		if (isRemoteApp || ChromeClient.appCommandMode) AndroidUtils.setStringPref(appContext, "_CurFile", mainScriptPath, "spremote");

		prefsName = title;
		if (DebugFlags.enabled) Log.d("Nxt", "Prefs file = " + prefsName);

		String baseUrl = ("file://" + mainFile.replace(title, "")).replace("/assets/", "/android_asset/");
		if (DebugFlags.enabled) Log.d("Nxt", "Main base=" + baseUrl + " Main title=" + title);

		// An absolute main file outside assets that does not exist shows an error and falls back
		// to appName + ".js", and the app is no longer treated as remote. Otherwise only the title
		// is kept and resolved against baseUrl.
		if (mainFile.startsWith("/")) {
			if (!mainFile.startsWith("/assets") && !AndroidUtils.fileExists(mainFile, "") && !ChromeClient.nodeMode) {
				if (DebugFlags.enabled) Log.d("Nxt", "Main file does not exist " + mainFile);
				showAlert("Cannot find " + mainFile, "Error");
				mainFile = appName + ".js";
				isRemoteApp = false;
			}
			else mainFile = title;
		}
		if (DebugFlags.enabled) Log.d("Nxt", "Main file = " + mainFile);

		// Embedded spaces in asset file names are replaced with underscores
		String scriptFile = ChromeClient.appCommandMode && baseUrl.contains("android_asset") ? mainFile.replace(" ", "_") : mainFile;
		// Game mode leaves the main script out of the boot page head.
		String headScripts = !DebugFlags.game ? scripts + "<script language='JavaScript' src='" + scriptFile + "'></script>" : scripts;

		if (ChromeClient.p5Mode) {
			setViewSize(webView, 1.0F, 1.0F, "");
			if (overlayMode) createDebugOverlay();
			// p5Mode uses index.html from mainDir if present, otherwise the bundled template, with
			// @SKETCH@ replaced by the sketch file name, e.g. "My_App.js" in command mode.
			String html = (AndroidUtils.fileExists("index.html", mainDir) ? AndroidUtils.readTextFile("index.html", mainDir)
					: AndroidUtils.readAssetText(getAssets(), "p5/p5.html"))
					.replace("@SKETCH@", (ChromeClient.appCommandMode ? chromeClient.appName2.replace(" ", "_") : chromeClient.appName2) + ".js");
			webView.loadDataWithBaseURL(AndroidUtils.mapPath(baseUrl, ""), html, "text/html", "UTF-8", null);
		}
		else if (ChromeClient.nodeMode) {
			try {
				String nodeDir = appContext.getDir("node", MODE_PRIVATE).getAbsolutePath();
				// Node assets are extracted on a new version or when node.js is missing, and
				// command-mode user assets are extracted at each start. The plugin is then started
				// with the main file and the hostedMode flag.
				if (ChromeClient.isNewVersion || !AndroidUtils.fileExists(nodeDir + "/node.js", "")) {
					AndroidUtils.extractAssets(appContext.getAssets(), "", nodeDir, true, true, "", "", ".js");
					AndroidUtils.extractAssets(appContext.getAssets(), "Libs", nodeDir, true, true, "", "", "");
					AndroidUtils.deleteFileNoContext(nodeDir + "/DroidScript.js", "");
				}
				if (ChromeClient.appCommandMode) {
					AndroidUtils.extractAssets(appContext.getAssets(), "user", nodeDir, true, false, "", "", "");
				}
				String nodeFile = ChromeClient.appCommandMode ? nodeDir + "/" + mainFile.replace(" ", "_")
						: AndroidUtils.mapPath(mainDir, "") + mainFile;
				((PluginIF) chromeClient.layoutStateRef.createPlugin("io.enjine.plugins.user.Node", "extend,nostart"))
						.SendParams(new String[]{"Plg.Send", "Start", "string", nodeFile, "string", "", "boolean",
						!ChromeClient.hostedMode ? "false" : "true"}, null);
			}
			catch (Exception e) {
				Log.e("Nxt", "Failed to create Node app", e);
			}
		}
		else if (!ChromeClient.noDom) {
			// The boot page loads the framework scripts and calls OnCreate(isNew, overlay, game)
			// on load, e.g. OnCreate(true,false,false) for a new plain app.
			String body = "<body onLoad=\"_Run('OnCreate(" + (isNew ? "true" : "false") + ","
					+ (overlayMode ? "true" : "false") + "," + (DebugFlags.game ? "true" : "false") + ")')\"></body>";
			if (!isHtmlApp && !isHybridApp) {
				webView.loadDataWithBaseURL(AndroidUtils.mapPath(baseUrl, ""), "<html><head>" + headScripts + "</head>" + body + "</html>",
						"text/html", "UTF-8", null);
			}
			else {
				// HTML and hybrid apps load their own page full-screen; hybrid page names are
				// prefixed with "~".
				setViewSize(webView, 1.0F, 1.0F, "");
				String page = ChromeClient.appCommandMode ? chromeClient.appName2.replace(" ", "_") : chromeClient.appName2;
				if (overlayMode) createDebugOverlay();
				webView.loadUrl("file://" + AndroidUtils.mapPath(mainDir, "") + (isHybridApp ? "~" : "") + page + ".html");
			}
		}
		else {
			// noDom apps load their scripts into the engine through ChromeClient.
			chromeClient.loadV8Scripts(mainDir, scriptFile, isNew, false, overlayMode);
		}

		// Poll for screen size changes
		if (ChromeClient.detectScreenSize) {
			// Polls the display size every 300 ms after a 1 s start on a background thread. On a
			// difference it posts applyConfigChange to the main thread, which rereads screenWidth
			// and screenHeight.
			Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(new Runnable()
			{
				@Override
				public void run()
				{
					WindowManager windowManager = (WindowManager) getSystemService("window");
					final int width = windowManager.getDefaultDisplay().getWidth();
					int height = windowManager.getDefaultDisplay().getHeight();
					if (width != screenWidth || height != screenHeight) {
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								applyConfigChange();
								OnDebug("ScreenSize changed = " + width);
							}
						});
					}
				}
			}, 1000L, 300L, TimeUnit.MILLISECONDS);
		}

		// The launch intent is processed last, after the client exists, so shared data and alarm
		// extras reach the running script.
		onNewIntent(getIntent());
	}

	public void setBlockedKeys(String keys)
	{
		// Example: "BACK, VOLUME_UP" becomes ",BACK,VOLUME_UP," with the spaces removed.
		blockedKeys = ("," + keys + ",").replace(" ", "");
	}

	public void runScript(String script)
	{
		evaluateScript(script, 0, chromeClient.backWebView);
	}

	// Copy an apk file (or asset) into an install session
	public final void writeApkToSession(String path, PackageInstaller.Session session) throws IOException
	{
		// Copies the APK into the install session in 64 KB chunks: from assets when the path
		// starts with /android_asset/, otherwise from the file system. A length of -1 means
		// unknown. Both streams are closed even on failure.
		OutputStream out = session.openWrite("package", 0L, -1L);
		try {
			if (path.startsWith("/android_asset/")) {
				InputStream in = getAssets().open(path.substring("/android_asset/".length()));
				try {
					byte[] buffer = new byte[65536];
					while (true) {
						int read = in.read(buffer);
						if (read < 0) break;
						out.write(buffer, 0, read);
					}
				}
				finally {
					in.close();
				}
			}
			else {
				FileInputStream in = new FileInputStream(new File(path));
				try {
					byte[] buffer = new byte[65536];
					while (true) {
						int read = in.read(buffer);
						if (read < 0) break;
						out.write(buffer, 0, read);
					}
				}
				finally {
					in.close();
				}
			}
		}
		finally {
			out.close();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// Returning false without calling super keeps the touch away from every view in the
		// window.
		if (blockTouch) {
			if (DebugFlags.enabled) Log.d("Nxt", "blocking touch event");
			return false;
		}
		return super.dispatchTouchEvent(event);
	}

	public void runScript(String script, int delay)
	{
		evaluateScript(script, delay, chromeClient.backWebView);
	}

	public void evaluateScript(String script, int delay, WebView view)
	{
		// Central entry point for script calls, with safeRun set and forceView cleared.
		fireEvent(script, delay, view, false, true);
	}

	public final JoystickState getJoystickState(InputEvent event)
	{
		// State is cached per device id; an event with no InputDevice gives null and creates
		// nothing.
		int deviceId = event.getDeviceId();
		JoystickState state = joystickStates.get(deviceId);
		if (state == null) {
			InputDevice device = event.getDevice();
			if (device == null) return null;
			state = new JoystickState(device);
			joystickStates.put(deviceId, state);
			if (DebugFlags.enabled) Log.i("Nxt", device.toString());
		}
		return state;
	}

	public final void setUserRestriction(String restriction, boolean enable)
	{
		if (enable) devicePolicyManager.addUserRestriction(adminComponent, restriction);
		else devicePolicyManager.clearUserRestriction(adminComponent, restriction);
	}

	// Call a callback of a script object
	public void callObject(String id, String callback, String args, int delay)
	{
		// Builds _Call('id',callback,[args]) with callback as a bare expression, e.g.
		// _Call('lay1',OnChildChange,[_map["btn1"]]). It runs in the object's own webView when the
		// id is registered, otherwise in backWebView.
		WebViewHolder holder = ChromeClient.deviceMap.get(id);
		evaluateScript("_Call('" + id + "'," + callback + ",[" + args + "])", delay,
				holder != null ? holder.webView : chromeClient.backWebView);
	}

	public void runScript(String script, boolean delayed)
	{
		evaluateScript(script, delayed ? 1 : 0, chromeClient.backWebView);
	}

	public final void notifyPlugins(char event, int requestCode, int resultCode, Intent intent, String text)
	{
		// Event codes used by the callers: 'c' config, 'p' pause, 'r' resume, 'm' menu, 'i'
		// intent, 'q' activity result. Only map entries whose data class is exactly PluginIF
		// receive them.
		if (DebugFlags.enabled) Log.d("Nxt", "   Sending event to plugins...");
		for (String key : ChromeClient.deviceMap.keySet()) {
			if (ChromeClient.deviceMap.get(key).data.getClass() == PluginIF.class) {
				((PluginIF) ChromeClient.deviceMap.get(key).data).SendActivityEvent(event, requestCode, resultCode, intent, text);
			}
		}
	}

	public int getOrientationDegrees()
	{
		int state = orientationState;
		if (state == 2) return 180;
		if (state == 3) return 270;
		if (state == 4) return 90;
		return 0;
	}

	public String getSharedFiles()
	{
		// Remote hosted apps read _SharedFiles from preferences; others join the paths of
		// sharedUris with commas, e.g. "/a.txt,/b.jpg".
		String files = "";
		if (isRemoteApp && !ChromeClient.appCommandMode) {
			files = AndroidUtils.getStringPref(appContext, "_SharedFiles", "", "spremote");
		}
		else {
			for (Uri uri : sharedUris) {
				if (files != null && files.length() > 0) files = files + ",";
				files = files + uri.getPath();
			}
		}
		return files;
	}

	public String getSharedText(int index)
	{
		// An index past the end of the list gives "".
		String text = "";
		if (isRemoteApp && !ChromeClient.appCommandMode) {
			text = AndroidUtils.getStringPref(appContext, "_SharedText", "", "spremote");
		}
		else {
			ArrayList<String> texts = sharedTexts;
			if (texts != null && index < texts.size()) text = sharedTexts.get(index);
		}
		return text;
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// The window format changes from TRANSLUCENT, set in onCreate, to RGBA_8888 once the
		// window is attached.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public void onConfigurationChanged(Configuration configuration)
	{
		if (DebugFlags.enabled) Log.d("Nxt", "onConfigurationChanged()");
		if (!isRunning) {
			super.onConfigurationChanged(configuration);
			return;
		}
		// Without detect180, every configuration change re-derives layout here; with it, the
		// display listener does so instead.
		if (configuration != null) super.onConfigurationChanged(configuration);
		if (!appOptions.contains("detect180")) applyConfigChange();
	}

	@Override
	public Dialog onCreateDialog(int id)
	{
		// Id 33 is an indeterminate, cancelable progress dialog. Id 0 is a non-cancelable dialog
		// built from string resources, whose buttons either open this package's details page or
		// finish.
		if (id == 33) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage("searching...");
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			return dialog;
		}
		if (id == 0) {
			return new AlertDialog.Builder(this).setTitle(com.tma.app1tma.R.string.unlicensed_dialog_title)
					.setMessage(com.tma.app1tma.R.string.unlicensed_dialog_body).setCancelable(false)
					.setPositiveButton(com.tma.app1tma.R.string.buy_button, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Intent intent = new Intent("android.intent.action.VIEW",
									Uri.parse("market://details?id=" + getPackageName()));
							startActivity(intent);
							throw null;
						}
					})
					.setNegativeButton(com.tma.app1tma.R.string.quit_button, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							finish();
							throw null;
						}
					}).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onDestroy()
	{
		if (DebugFlags.enabled) Log.d("Nxt", "onDestroy()");
		if (!isRunning) {
			super.onDestroy();
			return;
		}
		// Outside the isChromium case, script objects are released and the process is killed after
		// super.onDestroy.
		if (!isChromium) chromeClient.releaseAll();
		super.onDestroy();
		if (!isChromium) {
			if (DebugFlags.enabled) Log.d("Nxt", "Killing process");
			System.runFinalization();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (!isRunning) return super.onKeyDown(keyCode, event);
		// A menu key press toggles the overlay: it creates one when none exists and items are set,
		// and hides it otherwise; onKeyUp then animates a new one.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (menuLayout == null && menuItems.size() > 0) createMenuOverlay();
			else hideMenuOverlay();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (DebugFlags.enabled) Log.d("Nxt", "*** Got intent ***");
		// Ignored while permission startup is pending; startApp calls this with the launch intent
		// once the app is running.
		if (!isRunning) return;

		Bundle extras = intent.getExtras();
		if (extras != null) {
			alarmCallbackName = extras.getString("app_alarm");
			alarmId = extras.getInt("app_alarm_id");
			// An alarm intent that arrives before the app has started returns at once, skipping
			// the shared-data parsing below. After start, the callback receives the alarm id 250
			// ms later.
			if (alarmCallbackName != null) {
				if (!chromeClient.appStarted) return;
				if (DebugFlags.enabled) Log.d("Nxt", "Alarm callback = " + alarmCallbackName + " id=" + alarmId);
				evaluateScript(alarmCallbackName + "(" + alarmId + ")", 250, webView);
			}
			intentId = extras.getString("app_intent_id");
		}

		// Shared state is reset for each intent. The intent is recorded as JSON and hasIntentData
		// is set, so OnData fires for any intent once the script is ready.
		sharedUris.clear();
		sharedTexts.clear();
		intentData = "";
		hasIntentData = Boolean.FALSE;
		String action = intent.getAction();
		String type = intent.getType();
		String dataString = intent.getDataString();
		intentData = AndroidUtils.intentToJson(intent);
		hasIntentData = Boolean.TRUE;

		if (action != null && action.equals("android.intent.action.SEND")) {
			if (type != null) {
				if (DebugFlags.enabled) Log.d("Nxt", "Launched by 'Share via' menu type=" + type);
				// SEND: text types add the text extra, and a STREAM extra is added as a file for
				// any type.
				if (type.startsWith("text/")) {
					String text = intent.getStringExtra("android.intent.extra.TEXT");
					if (DebugFlags.enabled) Log.d("Nxt", "Shared text: " + text);
					if (text != null) {
						sharedTexts.add(text);
						hasIntentData = Boolean.TRUE;
					}
				}
				Uri stream = intent.getParcelableExtra("android.intent.extra.STREAM");
				if (DebugFlags.enabled) Log.d("Nxt", "Shared file uri: " + stream);
				if (stream != null) {
					sharedUris.add(stream);
					hasIntentData = Boolean.TRUE;
				}
			}
		}
		else if (action != null && action.equals("android.intent.action.VIEW")) {
			if (DebugFlags.enabled) Log.d("Nxt", "Launched by file 'View' type=" + type);
			if (type != null && type.startsWith("text/")) {
				String text = intent.getStringExtra("android.intent.extra.TEXT");
				if (DebugFlags.enabled) Log.d("Nxt", "Shared text: " + text);
				if (text != null) {
					sharedTexts.add(text);
					hasIntentData = Boolean.TRUE;
				}
			}
			// Copy content uris to a temp file
			if (intent.getScheme() != null && intent.getScheme().equals("content")) {
				// content: URIs are copied into the private tmp folder under their display name
				// (download.spk when there is none) and shared as that path; failures are logged
				// and skipped.
				String name = null;
				try {
					Cursor cursor = getContentResolver().query(intent.getData(), null, null, null, null);
					try {
						cursor.moveToFirst();
						int columnIndex = cursor.getColumnIndex("_display_name");
						if (columnIndex >= 0) name = cursor.getString(columnIndex);
					}
					finally {
						cursor.close();
					}
					if (DebugFlags.enabled) Log.d("Nxt", "Attachment name: " + name);
					if (name == null) name = "download.spk";
					if (DebugFlags.enabled) Log.d("Nxt", "Downloading temp file...");
					String path = appContext.getDir("tmp", MODE_PRIVATE).getAbsolutePath() + "/" + name;
					InputStream stream = getContentResolver().openInputStream(intent.getData());
					try {
						AndroidUtils.writeStreamToFile(stream, path);
					}
					finally {
						stream.close();
					}
					if (DebugFlags.enabled) Log.d("Nxt", "Shared file uri: " + path);
					sharedUris.add(Uri.parse(path));
					hasIntentData = Boolean.TRUE;
				}
				catch (Exception e) {
					Log.e("Nxt", "Failed to download shared file", e);
				}
			}
			// A file: data string is shared as it is; otherwise a STREAM extra is used.
			if (dataString != null && dataString.startsWith("file:")) {
				if (DebugFlags.enabled) Log.d("Nxt", "Shared file: " + dataString);
				sharedUris.add(Uri.parse(dataString));
				hasIntentData = Boolean.TRUE;
			}
			else {
				Uri stream = intent.getParcelableExtra("android.intent.extra.STREAM");
				if (DebugFlags.enabled) Log.d("Nxt", "Shared file uri: " + stream);
				if (stream != null) {
					sharedUris.add(stream);
					hasIntentData = Boolean.TRUE;
				}
			}
		}
		else if (action != null && action.equals("android.intent.action.SEND_MULTIPLE")) {
			if (DebugFlags.enabled) Log.d("Nxt", "Launched by 'Share via' menu (multiple)");
			// SEND_MULTIPLE replaces the list with the STREAM extras list.
			sharedUris = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
		}
		else if (action != null && action.equals("IOIOScript.SESSION_API_PACKAGE_INSTALLED")) {
			if (DebugFlags.enabled) Log.d("Nxt", "Got PACKAGE_INSTALLED_ACTION");
			int status = extras.getInt("android.content.pm.extra.STATUS");
			extras.getString("android.content.pm.extra.STATUS_MESSAGE");
			String packageName = extras.getString("android.content.pm.extra.PACKAGE_NAME");
			// Install results arrive through installPackage's pending intent. -1 is the
			// installer's pending-user-action status and is answered by launching the confirmation
			// intent it carries. Codes 0 to 7 are named, and the name goes to the install callback
			// with the package name.
			if (status != -1) {
				String statusName;
				switch (status) {
					case 0: statusName = "SUCCESS"; break;
					case 1: statusName = "FAILURE"; break;
					case 2: statusName = "BLOCKED"; break;
					case 3: statusName = "ABORTED"; break;
					case 4: statusName = "INVALID"; break;
					case 5: statusName = "CONFLICT"; break;
					case 6: statusName = "STORAGE"; break;
					case 7: statusName = "INCOMPATIBLE"; break;
					default: statusName = ""; break;
				}
				if (DebugFlags.enabled) Log.d("Nxt", "Install packageName: " + packageName);
				if (DebugFlags.enabled) Log.d("Nxt", "Install status: " + statusName);
				if (packageInstallCallbackName != null) {
					runScript(packageInstallCallbackName + "(\\\"" + packageName + "\\\",\\\"" + statusName + "\\\")");
				}
			}
			else {
				// User confirmation is needed
				startActivity((Intent) extras.get("android.intent.extra.INTENT"));
			}
		}

		if (DebugFlags.enabled) Log.d("Nxt", "forwarded m_appIntent = " + appIntent);
		// A forwarded appIntent overrides the parsed intent data.
		if (appIntent != null && !appIntent.equals("")) intentData = appIntent;
		if (hasIntentData && chromeClient.scriptReady) {
			evaluateScript("if(typeof OnData=='function') OnData(false)", 250, webView);
		}
		notifyPlugins('i', 0, 0, intent, null);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return false;
	}

	@Override
	public void onRestart()
	{
		if (DebugFlags.enabled) Log.d("Nxt", "onRestart()");
		super.onRestart();
	}

	@Override
	public void onStart()
	{
		if (DebugFlags.enabled) Log.d("Nxt", "onStart()");
		super.onStart();
	}

	@Override
	public void onStop()
	{
		if (DebugFlags.enabled) Log.d("Nxt", "onStop()");
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (DebugFlags.enabled) Log.d("Nxt", "Window focus changed: " + hasFocus);
		// While the power key is blocked, losing focus broadcasts CLOSE_SYSTEM_DIALOGS to dismiss
		// system dialogs.
		if (!hasFocus && powerBlocked) {
			if (DebugFlags.enabled) Log.d("Nxt", "Closing dialogs");
			sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
		}
	}

	public void hideMenuOverlay()
	{
		LinearLayoutIF layout = menuLayout;
		if (layout != null) {
			// Starts the ScaleToBottom effect and removes the layout without releasing its
			// children. menuLayout is then cleared, so the next menu key builds a fresh overlay.
			layout.forwardToHelper("ScaleToBottom", null, 0);
			removeViewAndRelease(mainLayout, menuLayout, false);
			menuLayout = null;
		}
	}

	public void installPackage(String file, String callback, String options) throws IOException
	{
		packageInstallCallbackName = callback;
		String opts = options.toLowerCase(Locale.ROOT);
		String path = AndroidUtils.mapPath(file, mainDir);
		PackageInstaller.Session session = null;
		// From M onward, and without "external", the APK is streamed into a PackageInstaller
		// session whose result returns as an intent to the activity class chosen by mode. On
		// failure the session is abandoned and the error rethrown.
		if (!opts.contains("external") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				PackageInstaller packageInstaller = getPackageManager().getPackageInstaller();
				session = packageInstaller.openSession(packageInstaller.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)));
				writeApkToSession(path, session);
				Intent intent = new Intent(appContext,
						!ChromeClient.appCommandMode && !ChromeClient.hostedMode ? NewActivity.class : AndroidScriptFree.class);
				intent.setAction("IOIOScript.SESSION_API_PACKAGE_INSTALLED");
				session.commit(PendingIntent.getActivity(appContext, 0, intent, 0).getIntentSender());
				return;
			}
			catch (IOException | RuntimeException e) {
				if (session != null) session.abandon();
				throw e;
			}
		}
		// Otherwise the APK is passed to the controller's openFile with the APK MIME type.
		chromeClient.layoutStateRef.openFile(path, "application/vnd.android.package-archive", null);
	}

	public void adjustColors(View view, int hue, int saturation, int brightness, int contrast)
	{
		// Builds a color matrix from the four adjustments and applies it to the background
		// drawable.
		ColorMatrix matrix = ColorMatrixUtils.createColorMatrix(brightness, contrast, saturation, hue);
		view.getBackground().setColorFilter(new ColorMatrixColorFilter(matrix));
	}

	public void showAlert(String message, String title)
	{
		showAlert(message, title, "", 0);
	}

	public void showAlert(String message, String title, String options)
	{
		showAlert(message, title, options, 0);
	}

	public void showAlert(final String message, final String title, String options, final int width)
	{
		final String opts = options.toLowerCase(Locale.ROOT);
		// With "exit", the webView is destroyed before the dialog appears, and the OK button ends
		// the process.
		if (opts.contains("exit")) {
			WebView view = webView;
			if (view != null) view.destroy();
		}
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs on the main thread, and an open scriptDialog is dismissed first.
				Dialog dialog = scriptDialog;
				if (dialog != null) dialog.dismiss();

				ChromeClient client = chromeClient;
				Context context = client != null ? client.context : IOIOScript.this;
				AlertDialog.Builder builder = new AlertDialog.Builder(context, com.tma.app1tma.R.style.AlertDialog);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setCancelable(false);
				String okText = ChromeClient.customOkLabel;
				builder.setPositiveButton(okText == null ? ChromeClient.okLabel : okText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (opts.contains("exit")) {
							chromeClient.releaseAll();
							finish();
							System.runFinalization();
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					}
				});
				AlertDialog alert = builder.create();
				// Dimming behind the dialog is cleared for "nodim" or when the theme's useDefaults
				// is false.
				boolean dimBehind = ChromeClient.darkTheme.useDefaults;
				if (opts.contains("nodim") || !dimBehind) alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				if (opts.contains("nofocus")) alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				alert.show();

				// Window styling comes after show(), which builds the dialog views; a fixed width
				// takes precedence over the theme insets.
				if (width != 0) {
					DialogStyler.applyWindowStyle(alert, appContext, width, 0, 0, 0);
				}
				else {
					ThemeConfig.Padding bounds = ChromeClient.darkTheme.insets;
					if (bounds != null) {
						DialogStyler.applyWindowStyle(alert, appContext, bounds.bottom, bounds.right, bounds.left, bounds.top);
					}
				}

				// Title style
				long titleColor = ChromeClient.darkTheme.borderColor;
				// Title views are found by platform id names, so these lookups depend on the
				// platform dialog layout defining those ids.
				if (title != null) {
					TextView titleView = (TextView) alert.findViewById(appContext.getResources()
							.getIdentifier("android:id/alertTitle", null, null));
					if (titleColor > -1L) titleView.setTextColor((int) titleColor);
					ThemeConfig theme = ChromeClient.darkTheme;
					setTextSize(titleView, theme.textSize, theme.textUnit);
				}
				long dividerColor = ChromeClient.darkTheme.rippleColor;
				if (dividerColor > -1L && title != null) {
					alert.findViewById(appContext.getResources()
							.getIdentifier("android:id/titleDivider", null, null)).setBackgroundColor((int) dividerColor);
				}
				if (title != null && !opts.contains("old")) {
					ThemeConfig theme = ChromeClient.darkTheme;
					DialogStyler.applyTitleStyle(alert, appContext, theme.dividerWidth, theme.textSizeUnit);
				}

				// Background image or color
				ThemeConfig theme = ChromeClient.darkTheme;
				// A theme background image goes on the title, content and button panels, with
				// failures ignored. Otherwise a dialog color gives a rounded window background and
				// flat panel colors.
				if (theme.backgroundImage != null) {
					try {
						if (title != null) {
							LinearLayout topPanel = (LinearLayout) alert.findViewById(appContext.getResources()
									.getIdentifier("topPanel", "id", "android"));
							DialogStyler.setBackgroundImage(appContext, topPanel, ChromeClient.darkTheme.backgroundImage, ChromeClient.darkTheme.backgroundOptions);
						}
						LinearLayout contentPanel = (LinearLayout) alert.findViewById(appContext.getResources()
								.getIdentifier("contentPanel", "id", "android"));
						DialogStyler.setBackgroundImage(appContext, contentPanel, ChromeClient.darkTheme.backgroundImage, ChromeClient.darkTheme.backgroundOptions);
						LinearLayout buttonPanel = (LinearLayout) alert.findViewById(appContext.getResources()
								.getIdentifier("buttonPanel", "id", "android"));
						DialogStyler.setBackgroundImage(appContext, buttonPanel, ChromeClient.darkTheme.backgroundImage, ChromeClient.darkTheme.backgroundOptions);
					}
					catch (Exception e) {}
				}
				else {
					long dialogColor = theme.dialogColor;
					if (dialogColor > -1L) {
						float radius = AndroidUtils.dpToPx(theme.cornerRadius, appContext);
						int color = (int) dialogColor;
						Drawable drawable = ByteCodec.createRoundedDrawable(color, radius);
						alert.getWindow().setBackgroundDrawable(drawable);
						if (title != null) {
							((LinearLayout) alert.findViewById(appContext.getResources()
									.getIdentifier("topPanel", "id", "android"))).setBackgroundDrawable(new ColorDrawable(color));
						}
						((LinearLayout) alert.findViewById(appContext.getResources()
								.getIdentifier("contentPanel", "id", "android"))).setBackgroundDrawable(new ColorDrawable(color));
						((LinearLayout) alert.findViewById(appContext.getResources()
								.getIdentifier("buttonPanel", "id", "android"))).setBackgroundDrawable(new ColorDrawable(color));
					}
				}

				long messageColor = ChromeClient.darkTheme.textColor1;
				if (messageColor > -1L) {
					((TextView) alert.findViewById(android.R.id.message)).setTextColor((int) messageColor);
				}
				ThemeConfig buttonTheme = ChromeClient.darkTheme;
				long buttonColor = buttonTheme.dialogBtnColor;
				if (buttonColor > -1L || buttonTheme.headerColor > -1L) {
					DialogStyler.applyButtonColors(alert, buttonColor, buttonTheme.headerColor);
				}

				// Title height
				ThemeConfig heightTheme = ChromeClient.darkTheme;
				float titleHeight = heightTheme.titleSize;
				String titleHeightUnit = heightTheme.titleUnit;
				// A theme title height above -1 sets the title template height in its unit, with
				// 10 dip margins on each side.
				if (titleHeight > -1.0F) {
					LinearLayout layout = (LinearLayout) alert.findViewById(appContext.getResources()
							.getIdentifier("title_template", "id", "android"));
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
					layoutParams.setMargins((int) AndroidUtils.toPixels(appContext, 10.0F, "dip"), 0,
							(int) AndroidUtils.toPixels(appContext, 10.0F, "dip"), 0);
					layoutParams.height = (int) AndroidUtils.toPixels(appContext, titleHeight, titleHeightUnit);
					layout.setLayoutParams(layoutParams);
				}
			}
		});
	}

	public void PostErrorMessage(String message, int lineNumber, String file, boolean local)
	{
		if (DebugFlags.enabled) Log.d("Nxt", "Post_Error");
		// Posts the error to the main thread through PostErrorRunnable.
		PostErrorRunnable routine = new PostErrorRunnable(this, message, file, lineNumber, local);
		handler.post(routine);
	}

	// Admin receiver used in kiosk mode
	public static class AdminReceiver extends DeviceAdminReceiver {}

	// Transparent overlay that swallows touches on the status or nav bar
	public class StatusBarBlocker extends ViewGroup
	{
		public StatusBarBlocker(Context context)
		{
			super(context);
		}

		/**
		 * Returns true for every touch and logs it; onLayout is empty because no children are
		 * added.
		 */
		@Override
		public boolean onInterceptTouchEvent(MotionEvent event)
		{
			Log.v("Nxt", "Status bar intercepted");
			return true;
		}

		@Override
		public void onLayout(boolean changed, int left, int top, int right, int bottom) {}
	}

	// Fast drawing interface for image views, called from JavaScript
	public final class JsObject
	{
		/**
		 * Each method looks objName up in ChromeClient.deviceMap and casts its data to
		 * ImageViewIF, so the name must belong to a registered image view. Calls arrive on the
		 * WebView's JavaScript bridge thread.
		 */
		@JavascriptInterface
		public void SetFontFile(String objName, String file)
		{
			ImageViewIF view = (ImageViewIF) ChromeClient.deviceMap.get(objName).data;
			Typeface typeface = AndroidUtils.loadTypeface(view.context, file, mainDir);
			view.paint.setTypeface(typeface);
		}

		@JavascriptInterface
		public void SetLineWidth(String objName, float width)
		{
			ImageViewIF view = (ImageViewIF) ChromeClient.deviceMap.get(objName).data;
			float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, view.getResources().getDisplayMetrics());
			view.paint.setStrokeWidth(pixels);
		}

		/**
		 * Runs many draw commands in one bridge call. Commands are separated by form feeds and
		 * fields by "~": code, text, then six numbers that default to 0. For example,
		 * "l~~0~0~100~50~0~0" draws a line from 0,0 to 100,50. A command with too few fields fails
		 * alone and is logged.
		 */
		@JavascriptInterface
		public void Batch(String objName, String batch, boolean render)
		{
			try {
				ImageViewIF view = (ImageViewIF) ChromeClient.deviceMap.get(objName).data;
				// A batch that arrives while the view is drawing is dropped, and a redraw is
				// requested.
				if (view.drawing) {
					if (DebugFlags.enabled) Log.d("Nxt", ">>>>>>>>> In draw, cancelling batch");
					view.postInvalidate();
					return;
				}
				if (view.drawCount < view.renderCount && DebugFlags.enabled) {
					Log.d("Nxt", ">>>>>>>>>>> >Batch too early!");
				}

				String[] commands = batch.split("\f", -1);
				for (int i = 0; i < commands.length; i++) {
					String[] params = commands[i].split("~", -1);
					try {
						char cmd = params[0].charAt(0);
						String text = params[1];
						float p0 = 0.0F;
						float p1;
						float p2;
						float p3;
						float p4;
						float p5;
						// 'm' takes its third field as a matrix string rather than a number; 'i'
						// reads its eighth field both as a number and as the source rectangle.
						if (cmd != 'm') {
							p0 = AndroidUtils.toFloat(params[2], 0.0F);
							p1 = AndroidUtils.toFloat(params[3], 0.0F);
							p2 = AndroidUtils.toFloat(params[4], 0.0F);
							p3 = AndroidUtils.toFloat(params[5], 0.0F);
							p4 = AndroidUtils.toFloat(params[6], 0.0F);
							p5 = AndroidUtils.toFloat(params[7], 0.0F);
						}
						else {
							p1 = 0.0F;
							p2 = 0.0F;
							p3 = 0.0F;
							p4 = 0.0F;
							p5 = 0.0F;
						}
						switch (cmd) {
							case 'a': DrawArc(objName, p0, p1, p2, p3, p4, p5); break;
							case 'c': Clear(objName); break;
							case 'e': DrawCircle(objName, p0, p1, p2); break;
							case 'f': SetFontFile(objName, text); break;
							case 'g': DrawSamples(objName, text, p0); break;
							case 'i': DrawImage(objName, text, p0, p1, p2, p3, p4, AndroidUtils.nullIfUndefined(params[7])); break;
							case 'k': SetAlpha(objName, p0); break;
							case 'l': DrawLine(objName, p0, p1, p2, p3); break;
							case 'm': DrawImageMtx(objName, text, params[2]); break;
							case 'n': SetPaintColor(objName, text); break;
							case 'o': SetColor(objName, text); break;
							case 'p': DrawPoint(objName, p0, p1); break;
							case 'r': DrawRectangle(objName, p0, p1, p2, p3); break;
							case 's': SetPaintStyle(objName, text); break;
							case 't': DrawText(objName, text, p0, p1); break;
							case 'w': SetLineWidth(objName, p0); break;
							case 'x': SetTextSize(objName, p0); break;
							default: break;
						}
					}
					catch (Exception e) {
						Log.e("Nxt", "Failed to execute gfx function", e);
					}
				}
				// When render is set, Update requests a redraw and advances renderCount.
				if (render) Update(objName);
			}
			catch (Exception e) {
				Log.e("Nxt", "Failed to parse gfx batch", e);
			}
		}

		@JavascriptInterface
		public void Clear(String objName)
		{
			ImageViewIF view = (ImageViewIF) ChromeClient.deviceMap.get(objName).data;
			if (view.drawCount < view.renderCount && DebugFlags.enabled) {
				Log.d("Nxt", ">>>>>>>>>>>>Clear too early!");
			}
			view.clearCanvas(0);
		}

		@JavascriptInterface
		public void DrawArc(String objName, float x1, float y1, float x2, float y2, float start, float sweep)
		{
			((ImageViewIF) ChromeClient.deviceMap.get(objName).data).drawArc(x1, y1, x2, y2, start, sweep);
		}

		@JavascriptInterface
		public void DrawCircle(String objName, float x, float y, float radius)
		{
			((ImageViewIF) ChromeClient.deviceMap.get(objName).data).drawCircle(x, y, radius);
		}

		@JavascriptInterface
		public void DrawImage(String objName, String objName2, float x, float y, float w, float h, float angle, String rect)
		{
			ImageViewIF view = (ImageViewIF) ChromeClient.deviceMap.get(objName).data;
			view.drawBitmap2((ImageViewIF) ChromeClient.deviceMap.get(objName2).data, x, y, w, h, angle, rect);
		}

		@JavascriptInterface
		public void DrawImageMtx(String objName, String objName2, String matrix)
		{
			ImageViewIF view = (ImageViewIF) ChromeClient.deviceMap.get(objName).data;
			view.drawBitmapMatrix((ImageViewIF) ChromeClient.deviceMap.get(objName2).data, matrix);
		}

		@JavascriptInterface
		public void DrawLine(String objName, float x1, float y1, float x2, float y2)
		{
			((ImageViewIF) ChromeClient.deviceMap.get(objName).data).drawLine(x1, y1, x2, y2);
		}

		@JavascriptInterface
		public void DrawPoint(String objName, float x, float y)
		{
			((ImageViewIF) ChromeClient.deviceMap.get(objName).data).setPixel(x, y);
		}

		@JavascriptInterface
		public void DrawRectangle(String objName, float x1, float y1, float x2, float y2)
		{
			((ImageViewIF) ChromeClient.deviceMap.get(objName).data).drawRect(x1, y1, x2, y2);
		}

		@JavascriptInterface
		public void DrawSamples(String objName, String samples, float scale)
		{
			((ImageViewIF) ChromeClient.deviceMap.get(objName).data).drawPlot(samples, scale);
		}

		@JavascriptInterface
		public void DrawText(String objName, String text, float x, float y)
		{
			((ImageViewIF) ChromeClient.deviceMap.get(objName).data).drawText(text, x, y);
		}

		@JavascriptInterface
		public void Exec(String vanity, String cmd, String p1, String p2)
		{
			try {
				GLViewIF.instance.execute(vanity, p1, p2);
			}
			catch (Exception e) {
				Log.e("Nxt", "Failed to execute GLView.exec function", e);
			}
		}

		@JavascriptInterface
		public void SetAlpha(String objName, float alpha)
		{
			((ImageViewIF) ChromeClient.deviceMap.get(objName).data).setAlphaValue(alpha);
		}

		@JavascriptInterface
		public void SetColor(String objName, String color)
		{
			((ImageViewIF) ChromeClient.deviceMap.get(objName).data).clearCanvas(Color.parseColor(color));
		}

		@JavascriptInterface
		public void SetPaintColor(String objName, String color)
		{
			((ImageViewIF) ChromeClient.deviceMap.get(objName).data).setColor(Color.parseColor(color));
		}

		@JavascriptInterface
		public void SetPaintStyle(String objName, String style)
		{
			((ImageViewIF) ChromeClient.deviceMap.get(objName).data).setPaintStyle(style);
		}

		@JavascriptInterface
		public void SetTextSize(String objName, float size)
		{
			((ImageViewIF) ChromeClient.deviceMap.get(objName).data).setTextSize(size, "");
		}

		@JavascriptInterface
		public void Update(String objName)
		{
			ImageViewIF view = (ImageViewIF) ChromeClient.deviceMap.get(objName).data;
			view.invalidate();
			// A renderCount one past drawCount marks a frame as pending; the "too early" logs
			// compare the two.
			view.renderCount = view.drawCount + 1;
		}
	}

	/**
	 * Handles page loading events: load errors show an alert, and HTTP auth uses the credentials
	 * from setHttpAuth or cancels when there are none.
	 */
	public final class AppWebViewClient extends WebViewClient
	{
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			showAlert(description, "Error", "", 0);
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler authHandler, String host, String realm)
		{
			String user = httpUser;
			if (user != null) authHandler.proceed(user, httpPassword);
			else authHandler.cancel();
		}

		/**
		 * Without openInBrowser, the webView loads links itself. With it, http and https links go
		 * to an external viewer and others to openFile, and the webView does not navigate.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if (!openInBrowser) return false;
			try {
				if (url.startsWith("http")) {
					view.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
				}
				else {
					chromeClient.layoutStateRef.openFile(url, null, null);
				}
			}
			catch (Exception e) {}
			return true;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler sslHandler, SslError error)
		{
			// Only proceed if the app explicitly asks to ignore SSL errors
			if (appOptions.contains("ignoresslerrors")) sslHandler.proceed();
			else sslHandler.cancel();
		}
	}
}
