/*
 * Bridges script commands from a web page or a standalone V8 engine to native Android objects.
 * Each command arrives in onJsPrompt as an object id plus a '\f'-separated method name and
 * argument list. It is routed to layout handling, Bluetooth brick handling or a plugin, or matched
 * by reflection to a public method of ScriptController, IOIOScript, this client or a registered
 * object. Objects made by commands live in the static deviceMap under "#n" ids, which later
 * commands use as targets and arguments, and releaseAll frees and clears them. initialize must run
 * first: it sets shared statics, chooses between the page's "_bridge" interface and the V8 engine
 * (whose prompt, alert, timer and console bindings feed the same command path), and can end the
 * app through a fatal dialog.
 */
package com.lanrino.ioioscript;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.Releasable;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.lanrino.droidscript.ScriptService;
import com.tma.app1tma.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import unnamed.AndroidUtils;
import unnamed.BluetoothConnector;
import unnamed.BluetoothLink2;
import unnamed.BrickController;
import unnamed.ByteCodec;
import unnamed.ComponentHolder;
import unnamed.DebugFlags;
import unnamed.DialogStyler;
import unnamed.LocationReceiver;
import unnamed.PrimaryComponent;
import unnamed.PromptCancelListener;
import unnamed.PromptClickListener;
import unnamed.PromptDismissListener;
import unnamed.ScriptController;
import unnamed.ScriptMediaPlayer;
import unnamed.SecondaryComponent;
import unnamed.SpeechRecognitionHandler;
import unnamed.StringUtils;
import unnamed.SynthClient;
import unnamed.ThemeConfig;
import unnamed.ViewTransition;
import unnamed.WebBridge;
import unnamed.WebViewHolder;

/**
 * Chrome client for the script web view. Its statics hold app-wide state and the id-to-object
 * registry shared by every instance. dispatchViewCommand routes layout commands to the native
 * layout registered under an id.
 * It sets up the JavaScript bridge (or a standalone V8 engine) and dispatches
 * device commands such as those for Bluetooth brick controllers.
 * It also overrides handlers for various web actions.
 */
public class ChromeClient extends WebChromeClient {

    ///////////////////////////////////////////////////////////////////////////////////////
    //                                     Members                                       //
    ///////////////////////////////////////////////////////////////////////////////////////

    public static boolean appStarted;

    //this device name during remote connect (if connected).
    public static String deviceName = "device";

    public static boolean isApk;
    public static boolean isPlugin;
    public static boolean isEngine;
    public static boolean noDom;
    public static boolean useV8;
    public static boolean inIde;
    public static boolean isRemote;
    public static boolean isWebIde;
    public static boolean isDesktop;
    public static boolean isChromebook;

    /**
     * Parsed in initialize from the package versionName with commas turned into dots, so a
     * versionName of "1,5" is passed on as "1.5".
     */
    public static float appVersion;

    public static boolean hasPermissions;
    public static boolean isPaused;
    public static boolean isTablet;

    /**
     * Styles onJsAlert's themed dialog and is handed to any ThemeConfig parameter whose command
     * argument is empty or "null"; being static, one object serves every client.
     */
    public static ThemeConfig darkTheme = new ThemeConfig("Dark");

    /**
     * Set at the start of initialize, so it points at the most recently initialized client even
     * when that setup stops early.
     */
    public static ChromeClient instance = null;
    public static String lastMessage = null;

    //scoped storage in use (pref "_Scoped").
    public static boolean scopedStorage = false;
    public static Context appContext = null;

    /**
     * Replaced in initialize by the platform's localized OK and Cancel texts; the custom labels,
     * when not null, take their place on alert, confirm and prompt buttons.
     */
    public static String okLabel = "OK";
    public static String cancelLabel = "Cancel";
    public static String customOkLabel = null;
    public static String customCancelLabel = null;

    //map of script objects by id.
    public static HashMap<String, WebViewHolder> deviceMap = new HashMap<String, WebViewHolder>();

    //unique ref for multiple instances.
    public static int idCounter = 0;

    //warning shown for a modified APK.
    public static String fallbackHost = "WARNING";
    /**
     * fallbackHost and fallbackPort are passed as title and message to showFatalDialog from
     * initialize.
     */
    public static String fallbackPort = "This APK has been modified!\n\nPlease download an official version from a trusted source.";

    public String scriptName;
    public String scriptPath;
    public String scriptFolder;
    /**
     * Created in initialize; appCommand tries it before ioioScript and this client, and the code
     * here also uses it to fire script events, log, and exit the app.
     */
    public ScriptController layoutStateRef = null;
    /**
     * Null unless initEngine has run; DelayedEventRunnable takes a null engine to mean its script
     * goes to the node plugins instead.
     */
    public V8 v8;
    public String engineScript;
    public ScriptThread scriptThread;

    /**
     * The activity running the script; dialogs, the permission and geolocation handlers,
     * RequestEnable and the file chooser all use it, so they need it set.
     */
    public IOIOScript ioioScript = null;

    //ref to script runner service.
    public ScriptService scriptService = null;

    public Context context = null;
    /**
     * The page the script runs in; V8 prompt calls and the layout fallback in dispatchViewCommand
     * pass it as the calling view.
     */
    public WebView webView = null;
    public WebView backWebView = null;
    public boolean isLoaded = false;
    /**
     * onConsoleMessage treats the literal "Broadcast" as the default; any other non-null value is
     * taken as the name of a script callback that receives errors.
     */
    public String actionPrefix = "Broadcast";
    public String broadcastCallback = null;
    public String broadcastData = null;
    public BroadcastReceiver broadcastReceiver = null;
    public boolean receiverRegistered = false;
    /**
     * Made by initialize for every client, but added to the page as "_bridge" only when there is a
     * page and neither forceV8 nor headless is set.
     */
    public JsBridge bridge = null;
    public boolean v8Ready = false;
    public int counter = 0;
    /**
     * new Handler() binds to the looper of the thread that constructs this client, so timers,
     * scheduled scripts and node events all run on that thread.
     */
    public Handler handler = new Handler();
    public volatile boolean isRunning = false;
    public volatile boolean isStopping = false;
    public volatile boolean isFinished = false;

    public static boolean localIde;
    public static boolean runningInService;
    public static boolean debugBuild;
    public static boolean isRemixOs;
    public static boolean isProductVariant;
    /**
     * Set by initialize from the product name; runShell then skips its explicit flush before
     * closing the command stream.
     */
    public static boolean autoFlush;
    public static boolean isChromeOs;
    public static boolean forceV8;
    /**
     * When set, initialize neither starts the V8 engine for a page-less client nor adds the bridge
     * to the page.
     */
    public static boolean headless;
    /**
     * Set by initialize when the license file holds the code derived from the device's Android id;
     * premium then follows as well.
     */
    public static boolean licensed;
    public static boolean premium;
    /**
     * Set true by initialize when the package name lacks "com.lanrino.androidscript" and never
     * cleared; it skips the license and signature steps and selects the "_DsCmd" broadcast suffix.
     */
    public static boolean appCommandMode;
    /**
     * The app name taken in initialize; broadcastMessage puts it in front of every action, so
     * initialize must run before any broadcast.
     */
    public String broadcastPrefix;
    public String appName2;
    public WebBridge webBridge;
    /**
     * While set, onJsAlert shows a plain dialog on the activity instead of the themed one.
     */
    public boolean busy = false;
    public boolean bCordova = false;
    public volatile boolean threadBusy = false;
    public volatile boolean threadDone = false;

    public static boolean globalFlag;
    public static boolean leakCheckActive;
    public String appName;
    /**
     * Either flag keeps releaseAll from syncing cookies before the page is destroyed.
     */
    public static boolean cookieSyncOff;
    public static boolean cookieSyncBlocked;
    /**
     * When set, onConsoleMessage drops error messages before any event, dialog or broadcast.
     */
    public boolean suppressErrors = false;
    public String autoAppName;
    public ComponentHolder components;
    public BroadcastReceiver receiver = null;
    public boolean listening = false;
    /**
     * Script callback that NetworkReceiver calls with the network state and SSID; while null,
     * network changes call nothing.
     */
    public String callbackName = null;
    public String callbackAction = null;
    public volatile boolean stopped = false;
    public volatile boolean released = false;

    /**
     * Picks where runShell echoes output lines in log mode: the web server when set, a "Debug"
     * broadcast otherwise.
     */
    public static boolean useEventSink;
    public static boolean legacyMode;
    /**
     * Answer of the last command; onJsPrompt writes it, and JsBridge.call and the V8 prompt
     * binding read it once the command has run.
     */
    public String lastResult;
    public boolean initialized = false;
    public String pendingCallback = null;
    /**
     * Skips exactly one network event: NetworkReceiver clears it after every event, whether or not
     * it called the script.
     */
    public boolean networkEventSuppressed = false;
    public boolean paused = false;
    public int requestCount = 0;
    public volatile boolean waitingForInput = false;

    //the script has started: set by its first command.
    public boolean scriptReady = false;
    //debug-log callback name set by the script.
    public String pendingAction = null;
    //the app's main script file.
    public String mainFile = null;
    //the app runs a newer version than last time (plugins and assets are extracted again).
    public static boolean isNewVersion;
    //app options and modes.
    public static boolean nodeMode, p5Mode, hostedMode, isTV, detectScreenSize, useMonospaceLog;
    public static boolean lockOrientation, forceNewTask, doEvents, silentExtract, gestureScroll, translateVimKeys,
            isEmbedded, useScriptThread, underscoreSpaces;
    //folder of the app's resources (Img, Html, Snd, Misc).
    public static String resourceDir;
    //options added to every download.
    public static String globalOptions = null;
    //the V8 engine's timers by id.
    public final HashMap<Integer, DelayedEventRunnable> timers = new HashMap<Integer, DelayedEventRunnable>();
    /**
     * Last timer id handed out; it starts at 0, so the first timer gets id 1 and 0 never names a
     * live timer.
     */
    public int timerCount = 0;
    //receivers of the script's intent callbacks by action.
    private final HashMap<String, BroadcastReceiver> intentReceivers = new HashMap<String, BroadcastReceiver>();

    static {
        new HashMap<>();
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //                                  Dispatch Function(s)                             //
    ///////////////////////////////////////////////////////////////////////////////////////

    public String dispatchViewCommand( String obId, String cmd, String[] sArgs ) throws Exception
        {
        // Routes one layout command. The target id must be in deviceMap, or h.data throws a
        // NullPointerException. Every handled command returns null except GetChildOrder, and
        // unknown commands go to the layout's own method or IOIOScript's helper (objectCommand).
        WebViewHolder h = deviceMap.get( obId );
        Object v = h.data;

        // The class must match exactly; anything that is none of these three classes is handled as
        // a linear layout ("L").
        boolean is_frame = (v.getClass() == FrameLayoutIF.class);
        boolean is_card = (v.getClass() == CardLayoutIF.class);
        boolean is_layout = (v.getClass() == AbsoluteLayoutIF.class); //--Linear, RelativeLayout.
        // Example: a FrameLayoutIF gives "F" and an AbsoluteLayoutIF "R". sType is always one of
        // these four literals, so the == tests below compare the same interned strings.
        String sType = (is_frame ? "F" : (is_card ? "C" : (is_layout ? "R" : "L")));

        // Offset 4 skips the object prefix, so "Lay.SetTouchable" matches; the flag comes from
        // sArgs[1] and is true only for "true" in any case.
        if( cmd.startsWith( "SetTouchable", 4 ) )
            {
            if( sType == "L" )
                ((LinearLayoutIF) v).touchable = Boolean.parseBoolean( sArgs[1] );
            else if( sType == "F" )
                ((FrameLayoutIF) v).touchable = Boolean.parseBoolean( sArgs[1] );
            else if( sType == "C" )
                ((CardLayoutIF) v).touchable = Boolean.parseBoolean( sArgs[1] );
            else if( sType == "R" )
                ((AbsoluteLayoutIF) v).touchable = Boolean.parseBoolean( sArgs[1] );
            }
        else if( cmd.startsWith( "SetTouchThrough", 4 ) )
            {
            if( sType == "L" )
                ((LinearLayoutIF) v).touchThrough = Boolean.parseBoolean( sArgs[1] );
            else if( sType == "F" )
                ((FrameLayoutIF) v).touchThrough = Boolean.parseBoolean( sArgs[1] );
            else if( sType == "C" )
                ((CardLayoutIF) v).touchThrough = Boolean.parseBoolean( sArgs[1] );
            else if( sType == "R" )
                ((AbsoluteLayoutIF) v).touchThrough = Boolean.parseBoolean( sArgs[1] );
            }
        else if( cmd.startsWith( "SetOnTouchUp", 4 ) )
            {
            // A callback name of "undefined" or "null" (any case) is stored as null, which removes
            // that handler.
            if( sType == "L" )
                ((LinearLayoutIF) v).onTouchUp = toNullIfNullString( sArgs[1] );
            else if( sType == "F" )
                ((FrameLayoutIF) v).onTouchUp = toNullIfNullString( sArgs[1] );
            else if( sType == "C" )
                ((CardLayoutIF) v).onTouchUp = toNullIfNullString( sArgs[1] );
            else if( sType == "R" )
                ((AbsoluteLayoutIF) v).onTouchUp = toNullIfNullString( sArgs[1] );
            }
        else if( cmd.startsWith( "SetOnTouchMove", 4 ) )
            {
            if( sType == "L" )
                ((LinearLayoutIF) v).onTouchMove = toNullIfNullString( sArgs[1] );
            else if( sType == "F" )
                ((FrameLayoutIF) v).onTouchMove = toNullIfNullString( sArgs[1] );
            else if( sType == "C" )
                ((CardLayoutIF) v).onTouchMove = toNullIfNullString( sArgs[1] );
            else if( sType == "R" )
                ((AbsoluteLayoutIF) v).onTouchMove = toNullIfNullString( sArgs[1] );
            }
        else if( cmd.startsWith( "SetOnTouchDown", 4 ) )
            {
            if( sType == "L" )
                ((LinearLayoutIF) v).onTouchDown = toNullIfNullString( sArgs[1] );
            else if( sType == "F" )
                ((FrameLayoutIF) v).onTouchDown = toNullIfNullString( sArgs[1] );
            else if( sType == "C" )
                ((CardLayoutIF) v).onTouchDown = toNullIfNullString( sArgs[1] );
            else if( sType == "R" )
                ((AbsoluteLayoutIF) v).onTouchDown = toNullIfNullString( sArgs[1] );
            }
        else if( cmd.startsWith( "SetOnTouch", 4 ) )
            {
            // Reached only after the Up, Move and Down tests have failed, because "SetOnTouch" is
            // a prefix of those names and would otherwise take their commands.
            if( sType == "L" )
                ((LinearLayoutIF) v).onTouch = toNullIfNullString( sArgs[1] );
            else if( sType == "F" )
                ((FrameLayoutIF) v).onTouch = toNullIfNullString( sArgs[1] );
            else if( sType == "C" )
                ((CardLayoutIF) v).onTouch = toNullIfNullString( sArgs[1] );
            else if( sType == "R" )
                ((AbsoluteLayoutIF) v).onTouch = toNullIfNullString( sArgs[1] );
            }
        else if( cmd.startsWith( "SetOnLongTouch", 4 ) )
            {
            //the callback name is parsed but not stored.
            toNullIfNullString( sArgs[1] );
            }
        else if( cmd.startsWith( "SetOnChildChange", 4 ) )
            {
            // Card layouts parse the name but keep no child-change callback.
            if( sType == "L" )
                ((LinearLayoutIF) v).onChildChange = toNullIfNullString( sArgs[1] );
            else if( sType == "F" )
                ((FrameLayoutIF) v).onChildChange = toNullIfNullString( sArgs[1] );
            else if( sType == "C" )
                toNullIfNullString( sArgs[1] );
            else if( sType == "R" )
                ((AbsoluteLayoutIF) v).onChildChange = toNullIfNullString( sArgs[1] );
            }
        else if( cmd.startsWith( "SetOrientation", 4 ) )
            {
            // Any text containing "vertical" in any case gives a vertical layout; everything else,
            // "Horizontal" included, gives horizontal, and other layout types ignore the command.
            if( sType == "L" )
                ((LinearLayoutIF) v).setOrientation( sArgs[1].toLowerCase(Locale.ROOT).indexOf("vertical") > -1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL );
            }
        else if( cmd.startsWith( "SetGravity", 4 ) )
            {
            if( sType == "L" )
                {
                LinearLayout linear = (LinearLayoutIF) v;
                String gStr = sArgs[1].toLowerCase(Locale.ROOT);
                // Horizontal defaults to centre and vertical to top; "left" wins over "right", and
                // "bottom" over "vcenter". Example: "Right,VCenter" gives RIGHT and
                // CENTER_VERTICAL, while "center" alone keeps centre and top.
                int hGrav = Gravity.CENTER_HORIZONTAL;
                if( gStr.indexOf("left") > -1 ) hGrav = Gravity.LEFT;
                else if( gStr.indexOf("right") > -1 ) hGrav = Gravity.RIGHT;
                linear.setHorizontalGravity( hGrav );
                int vGrav = Gravity.TOP;
                if( gStr.indexOf("bottom") > -1 ) vGrav = Gravity.BOTTOM;
                else if( gStr.indexOf("vcenter") > -1 ) vGrav = Gravity.CENTER_VERTICAL;
                linear.setVerticalGravity( vGrav );
                }
            }
        else if( cmd.startsWith( "AddChild", 4 ) )
            {
            String id = sArgs[1];
            // A missing or non-numeric index such as "undefined" becomes -1, and "2.6" rounds to
            // 3.
            int index = parseRoundedIntOrDefault(sArgs[2], -1 );
            if( sType == "L" )
                {
                LinearLayoutIF llif = (LinearLayoutIF) v;
                // The child id must already be in deviceMap; once added, the child's own settings
                // are overridden by this layout's child defaults.
                WebViewHolder child = deviceMap.get(id);
                IOIOScript.addReleasableView(llif, h, child, index);
                View addedView = (View) child.data;
                // Margins stored earlier by SetChildMargins apply to each child added afterwards;
                // children already in the layout keep theirs.
                if (llif.childMargins != null)
                    {
                    llif.ioioScript.setMargins(addedView, llif.childMargins[0], llif.childMargins[1], llif.childMargins[2], llif.childMargins[3], llif.childMarginUnit);
                    }
                // A size of 0, the reset value of SetChildTextSize, leaves the child's text alone;
                // each supported view type has its own setter, and other views are skipped.
                if( llif.childTextSize > 0f )
                    {
                    if( addedView instanceof TextViewIF ) {
                        TextViewIF tvif = (TextViewIF) addedView;
                        tvif.applyScale( llif.childTextSize, llif.childTextUnit );
                    } else if( addedView instanceof ButtonIF ) {
                        ButtonIF bif = (ButtonIF) addedView;
                        bif.applyTextSize( llif.childTextSize, llif.childTextUnit );
                    } else if( addedView instanceof CheckBoxIF ) {
                        CheckBoxIF cbif = (CheckBoxIF) addedView;
                        cbif.script.setTextSize( cbif, llif.childTextSize, llif.childTextUnit );
                    } else if( addedView instanceof SpinnerIF ) {
                        SpinnerIF sif = (SpinnerIF) addedView;
                        sif.textSize = llif.childTextSize;
                        sif.textUnit = llif.childTextUnit;
                        // An existing adapter is notified so the spinner redraws its rows; without
                        // one only the stored size and unit change.
                        if( sif.adapter != null )
                            sif.adapter.notifyDataSetChanged();
                    } else if( addedView instanceof EditTextIF ) {
                        EditTextIF eif = (EditTextIF) addedView;
                        eif.script.setTextSize( eif, llif.childTextSize, llif.childTextUnit );
                    } else if( addedView instanceof ListIF ) {
                        ListIF lif = (ListIF) addedView;
                        lif.setTextSize( llif.childTextSize, llif.childTextUnit );
                    } else if( addedView instanceof ToggleButtonIF ) {
                        ToggleButtonIF tbif = (ToggleButtonIF) addedView;
                        tbif.host.setTextSize( tbif, llif.childTextSize, llif.childTextUnit );
                    } else if( addedView instanceof CodeEditIF ) {
                        ((CodeEditIF) addedView).applyFontSize( llif.childTextSize, llif.childTextUnit );
                    }
                    }
                }
            else if( sType == "F" )
                IOIOScript.addReleasableView((FrameLayoutIF) v, h, deviceMap.get(id), index);
            else if( sType == "C" )
                IOIOScript.addReleasableView((CardLayoutIF) v, h, deviceMap.get(id), index);
            else if( sType == "R" )
                IOIOScript.addReleasableView((AbsoluteLayoutIF) v, h, deviceMap.get(id), index);
            }
        else if( cmd.startsWith( "RemoveChild", 4 ) )
            {
            if( sType == "L" )
                {
                // substring(16) is all text after "Lay.RemoveChild\f" (15 characters plus the
                // separator), which is the child id when it is the only argument; false here
                // versus true in DestroyChild is the only difference between the two commands.
                IOIOScript.removeViewAndRelease((LinearLayoutIF) v, (View) deviceMap.get(cmd.substring( 16 )).data, false);
                }
            else if( sType == "F" )
                {
                IOIOScript.removeViewAndRelease((FrameLayoutIF) v, (View) deviceMap.get(cmd.substring( 16 )).data, false);
                }
            else if( sType == "C" )
                {
                IOIOScript.removeViewAndRelease((CardLayoutIF) v, (View) deviceMap.get(cmd.substring( 16 )).data, false);
                }
            else if( sType == "R" )
                {
                IOIOScript.removeViewAndRelease((AbsoluteLayoutIF) v, (View) deviceMap.get(cmd.substring( 16 )).data, false);
                }
            }
        else if( cmd.startsWith( "DestroyChild", 4 ) )
            {
            if( sType == "L" )
                {
                // The prefix "Lay.DestroyChild\f" is 17 characters, hence substring(17).
                IOIOScript.removeViewAndRelease((LinearLayoutIF) v, (View) deviceMap.get(cmd.substring( 17 )).data, true);
                }
            else if( sType == "F" )
                {
                IOIOScript.removeViewAndRelease((FrameLayoutIF) v, (View) deviceMap.get(cmd.substring( 17 )).data, true);
                }
            else if( sType == "C" )
                {
                IOIOScript.removeViewAndRelease((CardLayoutIF) v, (View) deviceMap.get(cmd.substring( 17 )).data, true);
                }
            else if( sType == "R" )
                {
                IOIOScript.removeViewAndRelease((AbsoluteLayoutIF) v, (View) deviceMap.get(cmd.substring( 17 )).data, true);
                }
            }
        else if( cmd.startsWith( "ChildToFront", 4 ) )
            {
            if (sType == "L")
                {
                LinearLayoutIF llif = (LinearLayoutIF) v;
                // "Lay.ChildToFront\f" is also 17 characters. bringChildToFront reorders the
                // children, so layout and redraw are requested for the new order to show.
                llif.bringChildToFront((View)deviceMap.get(cmd.substring( 17 )).data);
                llif.requestLayout();
                llif.invalidate();
                }
            else if (sType == "F")
                {
                FrameLayout flif = (FrameLayoutIF) v;
                flif.bringChildToFront((View)deviceMap.get(cmd.substring( 17 )).data);
                flif.requestLayout();
                flif.invalidate();
                }
            else if (sType == "C")
                {
                FrameLayout clif = (CardLayoutIF) v;
                clif.bringChildToFront((View)deviceMap.get(cmd.substring( 17 )).data);
                clif.requestLayout();
                clif.invalidate();
                }
            else if (sType == "R")
                {
                AbsoluteLayout rlif = (AbsoluteLayoutIF) v;
                rlif.bringChildToFront((View)deviceMap.get(cmd.substring( 17 )).data);
                rlif.requestLayout();
                rlif.invalidate();
                }
            }
        else if( cmd.startsWith( "GetChildOrder", 4 ) )
            {
            // Stays -1 for a view that is not among the layout's children, as indexOfChild also
            // answers then; this is the only command here with an answer, e.g. "0" for the first
            // child.
            int order = -1;
            if (sType == "L")
                order = ((LinearLayoutIF) v).indexOfChild((View) deviceMap.get(sArgs[1]).data);
            else if (sType == "F")
                order = ((FrameLayoutIF) v).indexOfChild((View) deviceMap.get(sArgs[1]).data);
            else if (sType == "C")
                order = ((CardLayoutIF) v).indexOfChild((View) deviceMap.get(sArgs[1]).data);
            else if (sType == "R")
                order = ((AbsoluteLayoutIF) v).indexOfChild((View) deviceMap.get(sArgs[1]).data);

            return Integer.toString(order);
            }
        else if( cmd.startsWith( "Animate", 4 ) )
            {
            if( sType == "L" )
                {
                // Linear layouts animate through their own helper; the other three create a
                // ViewTransition on first use and reuse it for every later animation.
                LinearLayoutIF llif = ((LinearLayoutIF) v);
                // sArgs[3] is rounded to an int, so "250.4" becomes 250 and a non-numeric value 0.
                llif.forwardToHelper( sArgs[1], toNullIfNullString( sArgs[2] ), parseRoundedInt( sArgs[3] ) );
                }
            else if( sType == "F" )
                {
                FrameLayoutIF llif = ((FrameLayoutIF) v);
                if(llif.transition ==null)
                    llif.transition = new ViewTransition();
                llif.transition.animate( llif.context, llif, sArgs[1], toNullIfNullString( sArgs[2] ), parseRoundedInt( sArgs[3] ) );
                }
            else if( sType == "C" )
                {
                CardLayoutIF clif = ((CardLayoutIF) v);
                if(clif.transition ==null)
                    clif.transition = new ViewTransition();
                // The card layout passes its context here, as the frame and absolute layouts do.
                clif.transition.animate( clif.context, clif, sArgs[1], toNullIfNullString( sArgs[2] ), parseRoundedInt( sArgs[3] ) );
                }
            else if( sType == "R" )
                {
                AbsoluteLayoutIF llif = ((AbsoluteLayoutIF) v);
                if(llif.transition ==null)
                    llif.transition = new ViewTransition();
                llif.transition.animate( llif.context, llif, sArgs[1], toNullIfNullString( sArgs[2] ), parseRoundedInt( sArgs[3] ) );
                }
            }
        else if (cmd.startsWith("SetCornerRadius", 4)) {
            if (sType == "L") {
                LinearLayoutIF llif = (LinearLayoutIF) v;
                // The radius arrives in dp and is converted with the layout's own context; a
                // non-numeric value gives 0, and frame and absolute layouts ignore the command.
                llif.cornerRadius = AndroidUtils.dpToPx(parseFloatOrDefault(sArgs[1], 0), llif.context);
            } else if (sType == "C") {
                CardLayoutIF clif = (CardLayoutIF) v;
                clif.setRadius( AndroidUtils.dpToPx(parseFloatOrDefault(sArgs[1], 0), clif.context) );
            }
        }
        else if (cmd.startsWith("SetElevation", 4)) {
            if (sType == "C") {
                CardLayoutIF clif = (CardLayoutIF) v;
                // Only card layouts take an elevation; the other types ignore this command.
                clif.setCardElevation( AndroidUtils.dpToPx(parseFloatOrDefault(sArgs[1], 0), clif.context) );
            }
        }
        else if (cmd.startsWith("SetBackColor", 4)) {
            if (sType == "C")  {
                CardLayoutIF clif = (CardLayoutIF) v;
                // Color.parseColor throws IllegalArgumentException for a color text it does not
                // know, which onJsPrompt catches and logs.
                clif.setCardBackgroundColor( Color.parseColor(sArgs[1]) );
            } else {
                View lif = (View)v;
                int color = Color.parseColor(sArgs[1]);
                IOIOScript script = IOIOScript.firstInstance;
                // setBackgroundColor replaces whatever background the view had with a plain color.
                lif.setBackgroundColor( color );
            }
        }
        else if( cmd.startsWith( "SetChildMargins", 4 ) )
            {
            // The target is cast to LinearLayoutIF without a type test, so any other layout throws
            // a ClassCastException here, which onJsPrompt logs.
            LinearLayoutIF llif = (LinearLayoutIF) v;
            // A first argument of "undefined" or "null" clears the defaults; otherwise four
            // numbers follow, each 0 when not numeric, then the unit, which becomes "" when left
            // out.
            if( toNullIfNullString( sArgs[1] ) == null )
                {
                llif.childMargins = null;
                llif.childMarginUnit = "";
                }
            else
                {
                // Example: "Lay.SetChildMargins\f0.1\f0\f0.1\f0\fdip" stores [0.1, 0, 0.1, 0] with
                // unit "dip", passed to setMargins in that order for each later child.
                llif.childMargins = new float[]{parseFloatOrDefault( sArgs[1], 0 ), parseFloatOrDefault( sArgs[2], 0 ), parseFloatOrDefault( sArgs[3], 0 ), parseFloatOrDefault( sArgs[4], 0 )};
                llif.childMarginUnit = stringOrDefault( sArgs[5], "" );
                }
            }
        else if( cmd.startsWith( "SetChildTextSize", 4 ) )
            {
            LinearLayoutIF llif = (LinearLayoutIF) v;
            if( toNullIfNullString( sArgs[1] ) == null )
                {
                llif.childTextSize = 0;
                llif.childTextUnit = "";
                }
            else
                {
                // A size given as 0 acts like a reset, since AddChild only applies sizes above 0.
                llif.childTextSize = parseFloatOrDefault( sArgs[1], 0 );
                llif.childTextUnit = stringOrDefault( sArgs[2], "" );
                }
            }
        else
            return objectCommand(obId, v, sArgs, webView);

        return null;
    }

    /**
     * initEngine creates one of these per client and keeps it in v8; executeScript only passes the
     * call on.
     */
    public class JsEngine extends V8 {
        public JsEngine() {
            super(null);
        }

        @Override
        public Object executeScript(String script, String fileName, int lineNumber) {
            return super.executeScript(script, fileName, lineNumber);
        }
    }

    /**
     * Object behind the V8 global console; initEngine binds its three methods by name.
     */
    public class Console {
        /**
         * err and error only reach logcat, and only while DebugFlags.enabled is set.
         */
        public void err(String text) {
            if (DebugFlags.enabled) {
                StringUtils.logPrefixed("[ERROR] ", text, "Nxt");
            }
        }

        public void error(String text) {
            if (DebugFlags.enabled) {
                StringUtils.logPrefixed("[ERROR] ", text, "Nxt");
            }
        }

        /**
         * log also goes through onConsoleMessage at LOG level, so it reaches the script log when
         * DebugFlags.echoConsole is on.
         */
        public void log(Object text) {
            if (DebugFlags.enabled) {
                Log.d("Nxt", "[INFO] " + text);
            }
            onConsoleMessage(new ConsoleMessage(String.valueOf(text), null, -1, ConsoleMessage.MessageLevel.LOG));
        }
    }

	/**
	 * Each test matches the command name after a 4-character prefix such as "Nxt.". Several
	 * branches read their argument as method.substring(n), where n covers that prefix, the name
	 * and one '\f', so it is all text after the first separator. Example: "Nxt.Beep\f440\f200"
	 * gives "440\f200" from substring(9). The first matching branch answers, and an unknown name
	 * answers null.
	 */
	public String handleDeviceCommand(WebView webView, String deviceName, String method, String[] args) {
		// The id must be registered; otherwise holder is null and the cast line throws, which
		// onJsPrompt logs.
		var holder = deviceMap.get(deviceName);
		BrickController brickController = (BrickController) holder.data;
		if (method.startsWith("Drive", 4)) {
			// split with -1 keeps empty trailing fields, but fewer than four fields still throws
			// here, before the try, and onJsPrompt logs it.
			String[] parts = method.substring(10).split("\f", -1);
			int count = parts.length;
			var motors = parts[0];
			int power = parseRoundedInt(parts[1]);
			float rotations = Float.parseFloat(parts[2]);
			var options = parts[3];
			try {
				String opts = options.toLowerCase(Locale.ROOT);
				// Inverted mode flips the power's sign before the direction of the rotations is
				// applied.
				if (brickController.inverted)
					power = -power;
				// Example: power 50 and rotations -1.5 give speed -50, turns 1.5 and degrees 540;
				// with inversion on, speed becomes +50.
				int speed = rotations < 0.0F ? -power : power;
				float turns = Math.abs(rotations);
				int degrees = Math.round(360.0F * turns);
				// Skip non-zero turn counts that round to zero degrees
				if (!(turns > 0.0F) || degrees != 0) {
					// Example: 0 rotations pass the test above with 0 degrees, while 0.001 rounds
					// to 0 degrees with turns above 0, so nothing is sent. Options match as
					// lower-case substrings, so "Brake,Reset" sets both.
					boolean brake = opts.indexOf("brake") > -1;
					boolean reset = opts.indexOf("reset") > -1;
					int dir0 = motors.indexOf("") > -1 ? -1 : 1;
					int dir1 = motors.indexOf("") > -1 ? -1 : 1;
					int dir2 = motors.indexOf("") > -1 ? -1 : 1;
					if (motors.indexOf("") > -1) {
						if (reset)
							brickController.setOutputState(1, dir1 * speed, 5, 1, 0, 32, 0);
						// When the options hold "reset", a zero-degree command for this port goes
						// out just before this move; only the brake option changes the mode value
						// here.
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
				// Errors from the brick are reported through StringUtils.reportError with the
				// controller's events instead of thrown, so the command still answers null.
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
			// The rotation count is divided by 360, so 720 answers "2.0" and -180 answers "-0.5".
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
			// Without -1, empty trailing fields are dropped, so a blank value leaves fewer than
			// three parts and parts[2] throws before the try.
			String[] parts = method.substring(13).split("\f");
			int count = parts.length;
			int mailbox = parseRoundedInt(parts[0]);
			var type = parts[1];
			var value = parts[2];
			try {
				if (DebugFlags.enabled)
					Log.d("", "SendMail(" + mailbox + ", " + type + ", " + value + ")");
				// Type names match in any case; a type other than text, number or logic sends
				// nothing.
				if (type.compareToIgnoreCase("text") == 0) {
					brickController.sendMessage(brickController.appendBytes(new byte[]{}, ByteCodec.toBytes(value)));
				} else if (type.compareToIgnoreCase("number") == 0) {
					int bits = Float.floatToRawIntBits(Float.parseFloat(value));
					brickController.sendMessage(new byte[]{});
				} else if (type.compareToIgnoreCase("logic") == 0) {
					// mailbox - 1 makes the mailbox zero based, and the value byte is 1 for "true"
					// in any case and 0 for anything else.
					brickController.sendMessage(new byte[]{0, 0, -128, 9, (byte) (mailbox - 1), 2,
							(byte) (!Boolean.parseBoolean(value) ? 0 : 1), 0});
				}
			} catch (Exception ex) {
				StringUtils.reportError(ex, StringUtils.builder("SendMail failed: "), brickController.events);
			}
			return null;
		}
		if (method.startsWith("ReadMail", 4)) {
			String[] parts = method.substring(13).split("\f");
			int count = parts.length;
			int mailbox = parseRoundedInt(parts[0]);
			// Missing fields default to an empty type, which matches no branch and answers "", and
			// to removing the message once read.
			var type = (count > 1) ? parts[1] : "";
			var remove = (count > 2) ? toBoolean(parts[2]) : true;
			try {
				if (DebugFlags.enabled)
					Log.d("", "ReadMail(" + mailbox + ", " + type + ", " + remove + ")");
				// Message read request: mailbox index offset by 10, local mailbox is zero based
				byte[] request = new byte[7];
				request[0] = 0;
				request[1] = 0;
				request[2] = 0;
				request[3] = 19;
				request[4] = (byte) (mailbox + 9);
				request[5] = (byte) (mailbox - 1);
				request[6] = (byte) (remove ? 1 : 0);
				brickController.sendMessage(request);
				byte[] reply = brickController.receiveMessage();
				if (DebugFlags.enabled)
					Log.d("", "status = " + (int) reply[4]);
				if (DebugFlags.enabled)
					Log.d("", "size = " + (int) reply[6]);
				// A non-zero reply[4], the byte logged as the status, skips all branches and
				// answers "".
				if (reply[4] == 0) {
					int size = reply[6];
					if (type.compareToIgnoreCase("text") == 0) {
						// Text starts at byte 7 and keeps size - 1 characters; example: size 6
						// keeps the five characters at bytes 7 to 11.
						StringBuffer buffer = new StringBuffer(new String(reply)).delete(0, 7);
						buffer.delete(size - 1, buffer.length());
						return buffer.toString();
					}
					if (type.compareToIgnoreCase("number") == 0) {
						// Bytes 7 to 10 are joined with byte 7 lowest and byte 10 highest, and the
						// 32 bits are read as a float; example: 00 00 80 3F gives 1.0.
						int low = reply[7] & 0xff | (reply[8] & 0xff) << 8 | (reply[9] & 0xff) << 16;
						return "" + Float.intBitsToFloat((reply[10] & 0xff) << 24 | low);
					}
					// Any positive byte 7 reads as "true"; 0 and negative bytes read as "false".
					if (type.compareToIgnoreCase("logic") == 0)
						return reply[7] > 0 ? "true" : "false";
				}
			} catch (Exception ex) {
				StringUtils.reportError(ex, StringUtils.builder("ReadMail failed: "), brickController.events);
			}
			// A failed read, a non-zero status or an unknown type all answer an empty string.
			return "";
		}
		if (method.startsWith("Connect", 4)) {
			var addr = method.substring(12);
			// The connection is made on its own thread, so the command answers "true" once that
			// thread is started, not once the brick is connected.
			new Thread(new BluetoothConnector(brickController, addr)).start();
			return Boolean.toString(true);
		}
		if (method.startsWith("SetOnConnect", 4)) {
			// Stores all text after "Nxt.SetOnConnect\f", the callback name, on the controller.
			brickController.onConnectCallback = method.substring(17);
			return null;
		}
		if (method.startsWith("Disconnect", 4)) {
			brickController.disconnect();
			return null;
		}
		if (method.startsWith("IsConnected", 4)) {
			// Answers "true" exactly while the Bluetooth link holds a socket.
			return Boolean.toString(brickController.bluetooth.socket != null);
		}
		if (method.startsWith("IsEnabled", 4)) {
			boolean enabled;
			try {
				// If reading the adapter fails, the failure is reported and the answer is "false".
				enabled = brickController.bluetooth.bluetoothAdapter.isEnabled();
			} catch (Exception ex) {
				StringUtils.reportError(ex, StringUtils.builder("IsEnabled failed: "), brickController.events);
				enabled = false;
			}
			return Boolean.toString(enabled);
		}
		if (method.startsWith("IsMotorIdle", 4)) {
			String motor = method.substring(16);
			boolean idle;
			try {
				int port = motor.indexOf("") > -1 ? 1 : motor.indexOf("") > -1 ? 2 : 0;
				// A runState of 0 counts as idle; if reading the state fails, the motor is
				// reported idle ("true").
				idle = brickController.getOutputState(port).runState == 0;
			} catch (Exception ex) {
				StringUtils.reportError(ex, StringUtils.builder("IsMotorRunning failed: "), brickController.events);
				idle = true;
			}
			return Boolean.toString(idle);
		}
		if (method.startsWith("RequestEnable", 4)) {
			// Asks the system, through the standard Bluetooth request-enable action, to turn
			// Bluetooth on; it starts from ioioScript, so an activity is needed.
			ioioScript.startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 0);
			return null;
		}
		if (method.startsWith("IsPaired", 4)) {
			String addr = method.substring(13);
			boolean paired;
			try {
				// A failure while checking is reported and answers "false".
				paired = brickController.bluetooth.isPaired(addr);
			} catch (Exception ex) {
				StringUtils.reportError(ex, StringUtils.builder("IsPaired failed: "), brickController.events);
				paired = false;
			}
			return Boolean.toString(paired);
		}
		if (method.startsWith("GetCurrentProgram", 4)) {
			try {
				brickController.sendMessage(new byte[]{});
				byte[] reply = brickController.receiveMessage();
				// On status 0 the first four bytes are dropped and the text is cut three
				// characters after its first '.'; example: "prog.rxe" followed by padding answers
				// "prog.rxe". With no '.', indexOf gives -1 and only three characters remain.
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
		// Must stay ahead of the "Stop" test, since "Stop" is a prefix of "StopProgram" and would
		// take it; the reply is read and dropped.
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
			// All text after "Nxt.Stop\f" goes to the controller unchanged.
			brickController.stop(method.substring(9));
			return null;
		}
		if (method.startsWith("Brake", 4)) {
			brickController.brake(method.substring(10));
			return null;
		}
		if (method.startsWith("SetInvert", 4)) {
			// Only "true" in any case turns inversion on; anything else turns it off, and Drive
			// applies the setting.
			brickController.inverted = parseBoolean(method.substring(14), false);
			return null;
		}
		if (method.startsWith("Beep", 4)) {
			String[] parts = method.substring(9).split("\f");
			int count = parts.length;
			// Missing fields give 0; example: "Nxt.Beep\f440" beeps at 440 with duration 0.
			int frequency = (count > 0 ? parseRoundedInt(parts[0]) : 0);
			int duration = (count > 1 ? parseRoundedInt(parts[1]) : 0);
			brickController.beep(frequency, duration);
			return null;
		}
		if (method.startsWith("SetLampColor", 4)) {
			String[] parts = method.substring(17).split("\f");
			int count = parts.length;
			// Port and color default to 0 and "" when their fields are missing.
			int port = (count > 0) ? parseRoundedInt(parts[0]) : 0;
			var color = (count > 1) ? parts[1] : "";
			brickController.setLampColor(port, color);
			return null;
		}
		if (method.startsWith("PlaySoundFile", 4)) {
			String[] parts = method.substring(18).split("\f");
			int count = parts.length;
			var fileName = (count > 0) ? parts[0] : "";
			// loop is parsed as a rounded number, so non-numeric text such as "true" gives 0.
			var loop = (count > 1) ? parseRoundedInt(parts[1]) : 0;
			brickController.playSoundFile(fileName, loop);
			return null;
		}
		if (method.startsWith("ReadSoundSensor", 4)) {
			String[] parts = method.substring(20).split("\f");
			int count = parts.length;
			int port = (count > 0) ? parseRoundedInt(parts[0]) : 0;
			var mode = (count > 1) ? parts[1] : "";
			int value = brickController.readSoundSensor(port, mode);
			return Integer.toString(value);
		}
		if (method.startsWith("ReadColorSensor", 4)) {
			String[] parts = method.substring(20).split("\f");
			int count = parts.length;
			int port = (count > 0) ? parseRoundedInt(parts[0]) : 0;
			var mode = (count > 1) ? parts[1] : "";
			int value = brickController.readColorSensor(port, mode);
			return Integer.toString(value);
		}
		if (method.startsWith("ToColorName", 4)) {
			int colorNumber = parseRoundedInt(method.substring(16));
			// Numbers 1 to 6 map to the six names in order, e.g. 3 gives "Green"; any other
			// number, and text that is not a number (parsed as 0), gives "".
			return colorNumber == 1? "Black": colorNumber == 2? "Blue": colorNumber == 3? "Green": colorNumber == 4? "Yellow": colorNumber == 5? "Red": colorNumber == 6? "White": "";
		}
		if (method.startsWith("ReadLightSensor", 4)) {
			String[] parts = method.substring(20).split("\f", -1);
			int count = parts.length;
			int port = parseRoundedInt(parts[0]);
			// Only "true" in any case is sent as 1; anything else is sent as 0.
			var active = toBoolean(parts[1]);
			return Integer.toString(brickController.readLightSensor(port, active ? 1 : 0));
		}
		if (method.startsWith("ReadTouchSensor", 4)) {
			int port = parseRoundedInt(method.substring(20));
			int value = brickController.readTouchSensor(port);
			return Integer.toString(value);
		}
		if (method.startsWith("ReadDistanceSensor", 4)) {
			int port = parseRoundedInt(method.substring(23));
			int value = brickController.readDistanceSensor(port);
			return Integer.toString(value);
		}
		if (method.startsWith("FileFindFirst", 4)) {
			// The file info is registered and its new "#n" id answered; a null result answers null
			// without using up an id.
			Object fileInfo = brickController.findFirstFile(method.substring(18));
			return registerObject(fileInfo, false, webView);
		}
		if (method.startsWith("FileFindNext", 4)) {
			// The handle must fit in a byte, -128 to 127; other text throws NumberFormatException,
			// which onJsPrompt logs.
			var handle = Byte.parseByte(method.substring(17));
			Object fileInfo = brickController.findNextFile(handle);
			return registerObject(fileInfo, false, webView);
		}
		return null;
	}

	/**
	 * Gives the standalone engine the globals a script expects: prompt, alert, setTimeout,
	 * setInterval, their clear functions and console. Every binding leads back into this client,
	 * so V8 commands take the same route as page commands.
	 */
	public final void initEngine() {
		System.loadLibrary("");
		if (DebugFlags.enabled) Log.d("", "Creating V8 engine");
		v8 = new JsEngine();
		// prompt(id, cmd) carries a script command, as the page's prompt() does
		JavaCallback prompt = new JavaCallback() {
			@Override
			public Object invoke(V8Object receiver, V8Array params) {
				// Runs the command at once with no JsPromptResult, so the answer is read back from
				// lastResult, which onJsPrompt has just set.
				onJsPrompt(webView, "", v8Arg(params, 0), v8Arg(params, 1), null);
				return lastResult;
			}
		};
		v8.registerJavaMethod(prompt, "prompt");
		JavaVoidCallback alert = new JavaVoidCallback() {
			@Override
			public void invoke(V8Object receiver, V8Array params) {
				v8Alert(v8Arg(params, 0));
			}
		};
		v8.registerJavaMethod(alert, "alert");
		v8.registerJavaMethod(alert, "");
		JavaCallback setTimeout = new JavaCallback() {
			@Override
			public Object invoke(V8Object receiver, V8Array params) {
				// Both timer bindings take the code from v8Code and the delay from argument 1,
				// rounded and 0 when missing; keepFunction then keeps a function argument so the
				// function itself, not its text, is called.
				return keepFunction(params, startTimer(v8Code(params), parseRoundedInt(v8Arg(params, 1)), false));
			}
		};
		v8.registerJavaMethod(setTimeout, "setTimeout");
		JavaVoidCallback clearTimeout = new JavaVoidCallback() {
			@Override
			public void invoke(V8Object receiver, V8Array params) {
				stopTimer(parseRoundedInt(v8Arg(params, 0)));
			}
		};
		v8.registerJavaMethod(clearTimeout, "clearTimeout");
		JavaCallback setInterval = new JavaCallback() {
			@Override
			public Object invoke(V8Object receiver, V8Array params) {
				return keepFunction(params, startTimer(v8Code(params), parseRoundedInt(v8Arg(params, 1)), true));
			}
		};
		v8.registerJavaMethod(setInterval, "setInterval");
		// clearInterval reuses the clearTimeout binding because both kinds of timer share one id
		// space in timers.
		v8.registerJavaMethod(clearTimeout, "clearInterval");
		var console = new Console();
		var consoleObject = new V8Object(v8);
		// Attach the console object to the global scope
		v8.add("console", consoleObject);
		// Each method is bound by its name and parameter types; log takes any value, error and err
		// a string.
		consoleObject.registerJavaMethod(console, "log", "log", new Class[]{Object.class});
		consoleObject.registerJavaMethod(console, "error", "error", new Class[]{String.class});
		consoleObject.registerJavaMethod(console, "err", "err", new Class[]{String.class});
		// Only this Java handle is released; the object stays reachable in V8 through the global
		// "console" added above.
		consoleObject.release();
	}

	// Argument i of a V8 call as text (null when missing); a V8 value is released after reading.
	public final String v8Arg(V8Array params, int i) {
		// Reading past the end answers null, which parseRoundedInt turns into 0, so setTimeout
		// without a delay runs after 0 ms.
		if (i >= params.length()) return null;
		Object value = params.get(i);
		String text = String.valueOf(value);
		// The value is released once its text is taken, so the object must not be used afterwards;
		// keepFunction reads argument 0 again for a handle it can keep.
		if (value instanceof Releasable) ((Releasable) value).release();
		return text;
	}

	// The code of a V8 timer: a text is run as it is, a function is called.
	public final String v8Code(V8Array params) {
		boolean isFunction = params.length() > 0 && params.getType(0) == V8Function.V8_FUNCTION;
		String code = v8Arg(params, 0);
		// Example: a function argument becomes "(" + its text + ")()", so running the text calls
		// it, while a string such as "Tick()" is run unchanged.
		return isFunction ? "(" + code + ")()" : code;
	}

	// alert() of the V8 engine: a dialog when there is an activity, else the console.
	public final void v8Alert(String message) {
		if (ioioScript != null) ioioScript.showAlert(message, "");
		else logMessage(message);
	}

	// Runs code in the V8 engine after ms milliseconds (again every ms when repeating); returns the timer id.
	public final int startTimer(String code, int ms, boolean repeat) {
		// One-shot timers keep interval 0, which run() takes as remove-before-run; repeating ones
		// get at least 1 ms, so setInterval(f, 0) first runs at 0 ms and then every millisecond.
		DelayedEventRunnable timer = new DelayedEventRunnable(this, repeat, code);
		timer.interval = repeat ? Math.max(ms, 1) : 0;
		// Ids start at 1 and only grow; the third timer ever made answers 3.
		timer.id = ++timerCount;
		timers.put(timer.id, timer);
		handler.postDelayed(timer, ms);
		return timer.id;
	}

	public final void stopTimer(int id) {
		DelayedEventRunnable timer = timers.remove(id);
		// An unknown or already finished id changes nothing; a live one is taken off the handler
		// and its kept function released.
		if (timer != null) handler.removeCallbacks(timer);
		if (timer != null && timer.function != null) timer.function.release();
	}

	// Keeps a function given to a V8 timer so that it is called in its own scope.
	private int keepFunction(V8Array params, int id) {
		DelayedEventRunnable timer = timers.get(id);
		// Called right after startTimer, so this is the timer just made; a text argument leaves
		// function null and run() executes the text instead.
		if (timer != null && params.length() > 0 && params.getType(0) == V8Function.V8_FUNCTION)
			timer.function = (V8Function) params.get(0);
		return id;
	}

	/**
	 * Must run before any command. It answers true when it has shown the fatal dialog and skipped
	 * the rest of setup, and false after full setup.
	 */
	public boolean initialize(Context context, IOIOScript script, Object scriptService, WebView webView) {
		instance = this;
		this.context = context;
		this.ioioScript = script;
		this.webView = webView;
		// Events that name no other web view go to the one running the app's script.
		this.backWebView = webView;
		// The cast needs scriptService to be a Service or null; any other object throws
		// ClassCastException here.
		layoutStateRef = new ScriptController(context, script, (Service)scriptService, this);
		broadcastPrefix = AndroidUtils.getAppName(context);
		okLabel = context.getString(android.R.string.ok);
		cancelLabel = context.getString(android.R.string.cancel);
		// Only a ScriptService marks the client as running in a service; runningInService is
		// static and stays set once true.
		if (scriptService instanceof ScriptService) {
			this.scriptService = (ScriptService)scriptService;
			runningInService = true;
		}
		if (context.getPackageName().indexOf("com.lanrino.androidscript") == -1)
			appCommandMode = true;
		// A local IDE means an activity that is neither a remote app nor in app command mode.
		if (ioioScript != null && !ioioScript.isRemoteApp && !appCommandMode) localIde = true;
		// Without an activity, appName2 is the app's own name in app command mode, and otherwise
		// the current app saved under "_CurApp" in the "spremote" preferences.
		if (ioioScript == null) {
			if (appCommandMode)
				appName2 = broadcastPrefix;
			else
				appName2 = AndroidUtils.getStringPref(this.context, "_CurApp", "", "spremote");
		}
		// License file holds a code derived from the device's android id
		if (!appCommandMode) {
			if (AndroidUtils.fileExists("/sdcard/DroidScript/.license.txt", IOIOScript.mainDir)) {
				var lic = AndroidUtils.readTextFile("/sdcard/DroidScript/.license.txt", IOIOScript.mainDir);
				var a4 = Settings.Secure.getString(this.context.getContentResolver(), "android_id");
				// Only the first seven hex digits of the Android id are parsed and passed to
				// IOIOScript.GetClock; the file counts as a license when it contains that result
				// as decimal text.
				int a5 = IOIOScript.GetClock(Integer.parseInt(a4.substring(0, 7), 16));
				if (lic.contains(Integer.toString(a5)))
					licensed = true;
			}
		}
		try {
			// Commas in the version name become dots before parsing; example: "2,5" is parsed as
			// "2.5".
			String ver = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName.replace(',', '.');
			appVersion = AndroidUtils.toFloat(ver);
			var a3 = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			var a4 = a3[0].hashCode();
			// The hash of the first signing certificate is kept in counter.
			counter = a4;
			// Reject builds not signed with the expected certificate
			if (!appCommandMode && a4 != 950538577) {
				showFatalDialog(fallbackHost, fallbackPort);
				// Setup stops here: no engine, bridge or cookie setup follows, and the dialog's OK
				// ends the process.
				return true;
			}
		} catch (Exception ex) {
			Log.e("", "Failed to get package info " + ex);
		}
		if (DebugFlags.enabled) Log.d("", StringUtils.builder("Version = ").append(appVersion).toString());
		try {
			// With an empty interpreter, runShell runs the command directly, split on spaces into
			// getprop and its argument; 0 lines and 0 timeout mean read all output and start no
			// kill timer.
			String a3 = runShell("getprop ro.build.product", "", 0, 0);
			if (DebugFlags.enabled) Log.d("", "Product:" + a3);
			// Only the first product test that matches sets a flag.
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
		// The flag is also set when the device model name contains either of the two texts, even
		// without the system feature.
		if (isChromeOs || Build.MODEL.contains("Chrome") || Build.MODEL.contains("PixelBook")) {
			isChromeOs = true;
		}
		debugBuild = AndroidUtils.assetExists(this.context.getAssets(), "/assets/sdcard/config.json", IOIOScript.mainDir);
		deviceName = AndroidUtils.getStringPref(this.context, "", "device", "spremote");
		var prefs = context.getSharedPreferences("spremote", Context.MODE_MULTI_PROCESS);
		var subs = prefs.getString("_Subscriptions", "");
		// Premium follows from the license file or from a "subs_premium" entry in the saved
		// subscriptions.
		premium = (licensed || subs.contains("subs_premium"));
		// The V8 engine starts when forced, or when there is neither a page nor a service and the
		// client is not headless.
		if (forceV8 || (this.webView == null && scriptService == null && !headless)) initEngine();
		bridge = new JsBridge();
		// The bridge object is always created, but the page only gets it as "_bridge" when V8 is
		// not forced and the client is not headless.
		if (!forceV8 && !headless && this.webView != null) this.webView.addJavascriptInterface(bridge, "_bridge");
		webBridge = new WebBridge(context, layoutStateRef);
		// createInstance must come before getInstance, which releaseAll also calls; every cookie
		// is accepted from here on.
		CookieSyncManager.createInstance(this.context);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		return false;
	}

    /**
     * Passes line -1 and no source, so the message is echoed only while DebugFlags.echoConsole is
     * on.
     */
    public void logMessage(String msg) {
        onConsoleMessage(new ConsoleMessage(msg, null, -1, ConsoleMessage.MessageLevel.LOG));
    }

    /**
     * Errors take the same route as page errors in onConsoleMessage; a line of -1 or more still
     * allows the error dialog.
     */
    public void logError(String msg, int line, String fileName) {
        onConsoleMessage(new ConsoleMessage(msg, fileName, line, ConsoleMessage.MessageLevel.ERROR));
    }

    public void scheduleScript(String script, int delay) {
        handler.postDelayed(new EventRunnable(this, script), delay);
    }

    /**
     * With a V8 engine the runnable keeps interval 0, so it runs once; without one, isRecurring
     * reaches the node plugins as the safe-run flag.
     */
    public void scheduleCallback(String callback, int delay, boolean isRecurring) {
        handler.postDelayed(new DelayedEventRunnable(this, isRecurring, callback), delay);
    }

    /**
     * Example: ids "#0" and "#3" give "['#0','#3']" in map order, and an empty map gives "[]"; the
     * length test puts commas only between entries.
     */
    public String listObjectIds() {
        StringBuilder s = new StringBuilder("[");
        for (String key : deviceMap.keySet()) {
            if (s.length() > 1) {
                s.append(",");
            }
            s.append("'" + key + "'");
        }
        return s.append("]").toString();
    }

    public String registerObject(Object device, boolean isClosable, WebView webView) {
        // A null object answers null and uses no id.
        if (device == null) {
            return null;
        }

        // Ids come from the static counter, e.g. "#0" then "#1", so they are unique across every
        // client.
        String id = "#" + Integer.toString(idCounter++);
        deviceMap.put(id, new WebViewHolder(device, null, webView, isClosable));

        if (DebugFlags.verbose) Log.d("Nxt", "Object Count = " + Integer.toString(deviceMap.size()));
        // Objects implementing IBase learn their id; any other object throws ClassCastException
        // here, which is only logged, and it stays registered.
        try {
            ((IBase) device).SetId(id);
        } catch (Exception e) {
            if (DebugFlags.verbose) Log.d("Nxt", "IBase not implemented: " + device.getClass().getName());
        }

        return id;
    }

	/** Returns the value as an unsigned 32-bit number. */
	public long unsignedInt(int i){return i & 0xFFFFFFFFL;}
	/**
	 * Matches "undefined" or "null" in any case, so "NULL" also gives def; value must not be null,
	 * since compareToIgnoreCase throws on null.
	 */
	public final String stringOrDefault(String value, String def){return("undefined".compareToIgnoreCase(value) == 0 || "null".compareToIgnoreCase(value) == 0) ? def: value;}

    /**
     * Turns the script's text for a left-out value into Java null, case aside; like
     * stringOrDefault, it needs a non-null value.
     */
    public final String toNullIfNullString(final String value) {
        return "undefined".compareToIgnoreCase(value) == 0 || "null".compareToIgnoreCase(value) == 0 ? null : value;
    }

    /**
     * Errors go to a script callback, an error dialog or broadcasts, and other messages to the
     * script log when echoing is on. Answering true tells the web view the message is handled, so
     * it does not log it itself.
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String errorMessage = consoleMessage.message();
        int lineNumber = consoleMessage.lineNumber();
        String sourceId = consoleMessage.sourceId();
        if (consoleMessage.messageLevel().compareTo(ConsoleMessage.MessageLevel.ERROR) == 0 && suppressErrors) {
            return true;
        }
        if (ConsoleMessage.MessageLevel.ERROR == consoleMessage.messageLevel()) {
            // Line -1, which logMessage and Console.log pass, still allows the dialog; only lower
            // numbers suppress it.
            boolean showErrorDialog = lineNumber >= -1;
            // Text up to the first ':' is dropped; example: "Uncaught ReferenceError: x is not
            // defined" becomes "Script Error:  x is not defined", keeping the space after the
            // colon.
            int errorIndex = errorMessage.indexOf(":");
            if (errorIndex > -1) {
                errorMessage = errorMessage.substring(errorIndex + 1);
            }

            errorMessage = "Script Error: " + errorMessage.replace("#<Obj> ", "").replace("#<an Obj> ", "");
            String prefix = actionPrefix;
            // When actionPrefix holds a callback name and there is an activity, the error goes to
            // the script as name("message", line, "source") and handling ends there.
            if (prefix != "Broadcast" && prefix != null) {
                if (prefix != null && ioioScript != null) {
                    ioioScript.OnEvent(actionPrefix + "(\\\"" + errorMessage + "\\\", " + lineNumber + ", \\\"" + sourceId + "\\\")");
                    return true;
                }
                if (showErrorDialog && ioioScript != null) {
                    ioioScript.showAlert(errorMessage + "\n" + "\n" + "Line: " + lineNumber + "\n" + "Source: " + sourceId, "Script Error");
                }
            } else {
				// In the default case the error is always broadcast as "ScriptError" in the form
				// "message|line|source".
				broadcastMessage("ScriptError", errorMessage + "|" + lineNumber + "|" + sourceId, true);
                if (showErrorDialog && ioioScript != null) {
                    // PostErrorMessage shows the location only for a real line of 0 or more;
                    // without an activity or dialog the error is broadcast as "ShowError" instead.
                    boolean showLocation = lineNumber > -1;
                    ioioScript.PostErrorMessage(errorMessage, lineNumber, sourceId, showLocation);
                } else {
                    broadcastMessage("ShowError", errorMessage + "|" + lineNumber + "|" + sourceId, true);
                }
                // A run with no activity, in a service or engine, exits the app after any script
                // error.
                if (ioioScript == null) {
                    layoutStateRef.exitApp(true);
                }
            }
        } else if (DebugFlags.echoConsole) {
            layoutStateRef.logMessage(new String[]{errorMessage}, false, true, 0, true);
        }

        return true;
    }

    /**
     * Only registry entries whose class is exactly WebViewIF and whose pauseEnabled is set are
     * paused or resumed; any failure stops the loop and is logged.
     */
    public void pauseResumeWebViews(boolean paused) {
        try {
            if (DebugFlags.verbose) Log.d("Nxt", "Pausing or Resuming webviews");
            for (String key : deviceMap.keySet()) {
                if (deviceMap.get(key).data.getClass() == WebViewIF.class) {
                    WebViewIF webView = (WebViewIF) deviceMap.get(key).data;
                    if (webView.pauseEnabled) {
                        if (DebugFlags.verbose) Log.d("Nxt", "Webview: PauseResume - " + paused);
                        if (paused) {
                            webView.onPause();
                        } else {
                            webView.onResume();
                        }
                    }
                }
            }

        } catch (Exception ex) {
            Log.e("Nxt", "Failed to pause/resume webviews", ex);
        }
    }

    /**
     * With an activity, it first syncs cookies, destroys the page, clears the shared-file
     * preferences, releases locks and destroys components. It then unregisters intent receivers
     * and releases each registry entry by its exact class.
     */
    public void releaseAll() {
        try {
            if (DebugFlags.verbose) {
                Log.d("Nxt", "Releasing all objects");
            }

            if (ioioScript != null) {
                if (!cookieSyncOff && !cookieSyncBlocked) {
                    // Cookies are synced before the page is destroyed below, unless either cookie
                    // flag is set.
                    CookieSyncManager.getInstance().sync();
                }

                released = true;
                if (ioioScript.webView != null) {
                    ioioScript.webView.onPause();
                }

                if (ioioScript.webView != null) {
                    ioioScript.webView.destroy();
                }

                AndroidUtils.setStringPref(this.context, "_SharedFiles", null, "spremote");
                AndroidUtils.setStringPref(this.context, "_SharedText", null, "spremote");
                if (layoutStateRef.wakeLock != null) {
                    layoutStateRef.wakeLock.release();
                }

                if (layoutStateRef.wifiLock != null) {
                    layoutStateRef.wifiLock.release();
                }

                ComponentHolder holder = components;
                if (holder != null) {
                    PrimaryComponent primary = holder.primary;
                    if (primary != null) {
                        primary.onDestroy();
                    }
                    SecondaryComponent secondary = holder.secondary;
                    if (secondary != null) {
                        secondary.onDestroy();
                    }
                }
            }

            // Each receiver added by registerIntentCallback is unregistered; one that fails
            // throws, which is ignored so the rest are still unregistered.
            for (BroadcastReceiver r : intentReceivers.values()) {
                try { context.unregisterReceiver(r); } catch (Exception ignored) {}
            }
            intentReceivers.clear();

            // Release every registered object and drop it from the map.
            Iterator<String> iterator = deviceMap.keySet().iterator();
            // Removing through the iterator drops entries during the loop without a
            // ConcurrentModificationException. Class tests are exact, so a subclass gets no
            // release call but is still removed.
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object device = deviceMap.get(key).data;
                if (device.getClass() == ScriptMediaPlayer.class) {
                    ((ScriptMediaPlayer) deviceMap.get(key).data).release();
                }

                if (device.getClass() == SpeechRecognitionHandler.class) {
                    ((SpeechRecognitionHandler) deviceMap.get(key).data).destroy();
                }

                if (device.getClass() == SynthClient.class) {
                    ((SynthClient) deviceMap.get(key).data).player.released = true;
                }

                if (device.getClass() == BrickController.class) {
                    BrickController btDevice = ((BrickController) deviceMap.get(key).data);
                    // A brick is disconnected only while its socket is set.
                    if (btDevice.bluetooth.socket != null) {
                        btDevice.disconnect();
                    }
                }

                if (device.getClass() == BluetoothLink2.class) {
                    BluetoothLink2 btLink = ((BluetoothLink2) deviceMap.get(key).data);
                    if (btLink.connection.socket != null) {
                        btLink.disconnect();
                    }
                }

                if (device.getClass() == LocationReceiver.class) {
                    LocationReceiver locationReceiver = ((LocationReceiver) deviceMap.get(key).data);
                    // Location updates stop, and the receiver is marked as no longer updating.
                    locationReceiver.locationManager.removeUpdates(locationReceiver);
                    locationReceiver.updating = false;
                }

                if (device.getClass() == PluginIF.class) {
                    ((PluginIF) deviceMap.get(key).data).Release();
                }

                iterator.remove();
            }
        } catch (Exception ex) {
            Log.e("Nxt", "Failed to release objects!", ex);
        }

    }

    /**
     * Type and Msg travel as extras; example: app "Demo" with a local activity broadcasts
     * "Demo_AppCmd", and with no activity always "Demo_DsCmd" with Tag "svc: ". includePrefix only
     * decides whether verbose mode logs the message.
     */
    public void broadcastMessage(String title, String message, boolean includePrefix) {
        if (includePrefix && DebugFlags.verbose) {
            Log.d("Nxt", "Broadcasting message:" + title + " " + message);
        }
        if (this.ioioScript != null) {
            StringBuilder sb = new StringBuilder().append(this.broadcastPrefix);
            IOIOScript ioioScript = this.ioioScript;
            String suffix = ((ioioScript.isRemoteApp || appCommandMode) ? "_DsCmd" : "_AppCmd");
            Intent intent = new Intent(sb.append(suffix).toString());

            intent.putExtra("Tag", "");
            intent.putExtra("Type", title);
            intent.putExtra("Msg", message);
            this.context.sendBroadcast(intent);
        } else {
            Intent intent = new Intent(this.broadcastPrefix + "_DsCmd");
            intent.putExtra("Tag", "svc: ");
            intent.putExtra("Type", title);
            intent.putExtra("Msg", message);
            this.context.sendBroadcast(intent);
        }

    }

    /**
     * Only the type "termux" in any case does anything, and other types answer "". A missing
     * terminal package or plugin package answers its marker text; otherwise the command is sent
     * and "" answered.
     */
    public String runTermuxCommand(String type, String executable, String args, String options) {
        type = type.toLowerCase(Locale.ROOT);
        options = options.toLowerCase(Locale.ROOT);

        if ("termux".equals(type)) {
            if (!AndroidUtils.isPackageInstalled(this.context, "com.termux")) {
                return "NoTermux";
            } else if (!AndroidUtils.isPackageInstalled(this.context, "com.termux.tasker")) {
                return "NoPlugin";
            } else {
                Intent pluginIntent = new Intent();
                pluginIntent.setAction("com.twofortyfouram.locale.intent.action.FIRE_SETTING");
                pluginIntent.setPackage("com.termux.tasker");
                pluginIntent.setComponent(new ComponentName("com.termux.tasker", "com.termux.tasker.FireReceiver"));

                Bundle pluginBundle = new Bundle();
                pluginBundle.putString("com.termux.tasker.extra.EXECUTABLE", executable);
                pluginBundle.putString("com.termux.execute.arguments", args);
                // The terminal window shows unless the options contain "hide" in any case.
                pluginBundle.putBoolean("com.termux.tasker.extra.TERMINAL", !options.contains("hide"));
                pluginBundle.putInt("com.termux.tasker.extra.VERSION_CODE", 1);

                pluginIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", pluginBundle);
                this.context.sendBroadcast(pluginIntent);
            }
        }
        return "";
    }

    /**
     * At most one receiver is kept per action: the new one is registered first, then replaces the
     * old one in intentReceivers, and the old one is unregistered.
     */
    public final void registerIntentCallback(final String callbackName, String action) {
        BroadcastReceiver intentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A null callback name still registers a receiver, which then calls nothing.
                if (callbackName != null) {
                    // Backslashes are doubled before quotes are escaped; the other order would
                    // double the backslash of each escaped quote again.
                    String param = AndroidUtils.intentToJson(intent).replace("\\", "\\\\").replace("\"", "\\\"");
                    layoutStateRef.fireEvent(callbackName + "(" + param + ")");
                }
            }
        };

        context.registerReceiver(intentReceiver, new IntentFilter(action));
        BroadcastReceiver oldReceiver = intentReceivers.put(action, intentReceiver);
        if (oldReceiver != null) context.unregisterReceiver(oldReceiver);
    }

    /**
     * The bundled library scripts run in a fixed order in one V8 global scope, each able to use
     * what earlier ones defined; the app's script and its OnCreate follow unless runInitOnly is
     * set.
     */
    public void loadV8Scripts(String directory, String fileName, boolean isHtml, boolean runInitOnly, boolean isReload) {
        try {
            String script = AndroidUtils.readFileText(this.context.getAssets(), "/android_asset/app.js", (String) null, IOIOScript.mainDir);
            this.v8.executeScript(script, "app.js", 0);
            String script2 = AndroidUtils.readFileText(this.context.getAssets(), "/android_asset/v8.js", (String) null, IOIOScript.mainDir);
            this.v8.executeScript(script2, "v8.js", 0);
            String script3 = AndroidUtils.readFileText(this.context.getAssets(), "/android_asset/util.js", (String) null, IOIOScript.mainDir);
            this.v8.executeScript(script3, "util.js", 0);
            String script4 = AndroidUtils.readFileText(this.context.getAssets(), "/android_asset/sql.js", (String) null, IOIOScript.mainDir);
            this.v8.executeScript(script4, "sql.js", 0);
            String script5 = AndroidUtils.readFileText(this.context.getAssets(), "/android_asset/tabs.js", (String) null, IOIOScript.mainDir);
            this.v8.executeScript(script5, "tabs.js", 0);
            String script6 = AndroidUtils.readFileText(this.context.getAssets(), "/android_asset/dlg.js", (String) null, IOIOScript.mainDir);
            this.v8.executeScript(script6, "dlg.js", 0);
            String script7 = AndroidUtils.readFileText(this.context.getAssets(), "/android_asset/nxt.js", (String) null, IOIOScript.mainDir);
            this.v8.executeScript(script7, "nxt.js", 0);
            String script8 = AndroidUtils.readFileText(this.context.getAssets(), "/android_asset/bws.js", (String) null, IOIOScript.mainDir);
            this.v8.executeScript(script8, "bws.js", 0);
            if (!runInitOnly) {
                // directory and fileName are joined as they are, so directory needs its trailing
                // separator.
                String script9 = AndroidUtils.readFileText(this.context.getAssets(), directory + fileName, (String) null, IOIOScript.mainDir);
                this.v8.executeScript(script9, directory + fileName, 0);
                // Example: isHtml true and isReload false run "_Run('OnCreate(true,false)')".
                String initCall = "_Run('OnCreate(" + (isHtml ? "true" : "false") + "," + (isReload ? "true" : "false") + ")')";
                this.v8.executeScript(initCall, null, 0);
            }
        } catch (Exception ex) {
            // A failure in any script skips all later ones, OnCreate included, and is only logged.
            Log.e("Nxt", "Error loading V8:", ex);
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Permission follows ioioScript.menuKeyEnabled and is not retained, so the page can be
        // asked again; an activity is needed.
        callback.invoke(origin, this.ioioScript.menuKeyEnabled, false);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // While busy, a plain dialog on the activity is used; otherwise one on the client's
        // context with the app's AlertDialog style, coloured from darkTheme.
        if (busy) {
            (new AlertDialog.Builder(this.ioioScript))
                    .setMessage(message)
                    .setPositiveButton(
                            (customOkLabel == null ? okLabel : customOkLabel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setCancelable(false)
                    .create()
                    .show();
        } else {

			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog);
			builder.setMessage(message);
			// Not cancelable and with only an OK button, so result.confirm is the only way out and
			// the page's alert always completes.
			builder.setCancelable(false);
			builder.setPositiveButton(((customOkLabel == null) ? okLabel : customOkLabel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					result.confirm();
				}
			});
			AlertDialog dialog = builder.create();
            // The panels are looked up only after show, once the dialog's views exist; a
            // background image wins over a background color.
            dialog.show();

			if(darkTheme.backgroundImage != null) {
				try {
					LinearLayout contentPanel = (LinearLayout) dialog.findViewById(context.getResources().getIdentifier("contentPanel", "id", "android"));
					DialogStyler.setBackgroundImage(context, contentPanel, darkTheme.backgroundImage, darkTheme.backgroundOptions);
					LinearLayout buttonPanel = (LinearLayout) dialog.findViewById(context.getResources().getIdentifier("buttonPanel", "id", "android"));
					DialogStyler.setBackgroundImage(context, buttonPanel, darkTheme.backgroundImage, darkTheme.backgroundOptions);
				} catch (Exception ex) {}
			}
			else if(darkTheme.dialogColor > -1) {

				// Theme color fields count as set only above -1, and the value is cast to int for
				// the drawable.
				int color = (int) darkTheme.dialogColor;
                ((LinearLayout)dialog.findViewById(this.context.getResources().getIdentifier("contentPanel", "id", "android"))).setBackgroundDrawable(new ColorDrawable(color));
                ((LinearLayout)dialog.findViewById(this.context.getResources().getIdentifier("buttonPanel", "id", "android"))).setBackgroundDrawable(new ColorDrawable(color));

            }

			if(darkTheme.textColor1 > -1)
                ((TextView)dialog.findViewById(android.R.id.message)).setTextColor((int) darkTheme.textColor1);
            

			// Button colors are applied every time, from the dialog button and header colors.
			DialogStyler.applyButtonColors(dialog, darkTheme.dialogBtnColor, darkTheme.headerColor);

			// Window insets are passed in the order bottom, right, left, top.
			if(darkTheme.insets != null) 
			    DialogStyler.applyWindowStyle(dialog, context, darkTheme.insets.bottom, darkTheme.insets.right, darkTheme.insets.left, darkTheme.insets.top);
		}

        // Answering true tells the web view this client shows the dialog and completes result
        // itself.
        return true;
    }

    /**
     * OK resolves result with confirm and Cancel with cancel; the dialog is built on the activity,
     * so one is needed.
     */
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        (new AlertDialog.Builder(this.ioioScript))
                .setMessage(message)
                .setPositiveButton(
                        (customOkLabel == null ? okLabel : customOkLabel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                .setNegativeButton(
                        (customCancelLabel == null ? cancelLabel : customCancelLabel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                .create()
                .show();
        return true;
    }

    /**
     * Fills the inflated prompt layout with the header and starting text; separate listeners
     * complete result for OK, for Cancel, and for a dialog cancelled without a button.
     */
    public boolean showPromptDialog(final String headerText, String inputValue, final JsPromptResult result) {
        View promptView = LayoutInflater.from(this.ioioScript).inflate(R.layout.javascript_prompt_dialog, null);
        TextView headerTextView = (TextView)promptView.findViewById(R.id.prompt_message_text);
        headerTextView.setText(headerText);
        EditText inputField = (EditText)promptView.findViewById(R.id.prompt_input_field);
        inputField.setText(inputValue);

        AlertDialog.Builder builder = (new AlertDialog.Builder(this.ioioScript)).setView(promptView);

        builder.setPositiveButton(
                customOkLabel == null ? okLabel : customOkLabel,
                new PromptClickListener(this, promptView, result)
        );

       builder.setNegativeButton(
                customCancelLabel == null ? cancelLabel : customCancelLabel,
                new PromptCancelListener(this, result)
        );
		builder.setOnCancelListener(new PromptDismissListener(this, result)).show();

        return true;
    }

    /**
     * Any open script dialog is closed first; the new dialog cannot be cancelled, and its OK
     * finishes the activity, if any, and ends the whole process.
     */
    public final void showFatalDialog(String title, String message) {
        if (this.ioioScript != null) {
            if (this.ioioScript.scriptDialog != null) {
                this.ioioScript.scriptDialog.dismiss();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(title);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (ChromeClient.this.ioioScript != null) {
                    ChromeClient.this.ioioScript.finish();
                }

                System.runFinalization();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        // All requested resources are granted while ioioScript.backKeyEnabled is set, and none
        // otherwise; an activity is needed.
        if (ioioScript.backKeyEnabled) {
            request.grant(request.getResources());
        } else {
            request.deny();
        }
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback
            , WebChromeClient.FileChooserParams fileChooserParams) {
        try {
            // A chooser still pending gets null first, so that page is not left waiting; the new
            // callback is kept until the activity result for request code 77.
            if (ioioScript.fileChooserCallback != null) {
                ioioScript.fileChooserCallback.onReceiveValue(null);
                ioioScript.fileChooserCallback = null;
            }
            ioioScript.fileChooserCallback = filePathCallback;
            Intent intent = fileChooserParams.createIntent();
            ioioScript.startActivityForResult(intent, 77);
        } catch (Exception e) {
            Log.e("Nxt", "File chooser failed", e);
            if (ioioScript != null) ioioScript.fileChooserCallback = null;
            // The callback is cleared and false tells the web view that no chooser was shown.
            return false;
        }
        return true;
    }

    /**
     * Answers the command's combined standard output and error. An interpreter containing "sh", or
     * else "su", starts that shell and writes the command to it; otherwise the command is split on
     * spaces and run directly, so quoted arguments are not kept together. The interpreter text may
     * also hold "noread" and "log".
     */
    public String runShell(final String cmd, final String interpreter,int returnLines, final int timeout) throws IOException {

        final String cmd2;
        String interpreter2 = interpreter.toLowerCase(Locale.ROOT);
        if (interpreter2.contains("sh")) {
            cmd2 = "sh";
        } else {
            if (interpreter2.contains("su")) {
                cmd2 = "su";
            } else  {
                cmd2 = cmd;
            }
        }

        ProcessBuilder pb = new ProcessBuilder(cmd2.split(" "));
        pb.redirectErrorStream(true);
        final Process proc =  pb.start();
        // For a shell, the command goes in as one line and the input is closed, so the shell exits
        // once it has run it.
        if (!cmd2.equals(cmd)) {
            DataOutputStream os = new DataOutputStream(proc.getOutputStream());
            os.writeBytes(cmd + "\n");
            try { if (!autoFlush) os.flush(); } catch (Exception ignored) {}
            try { os.close(); } catch (Exception ignored) {}
        }
        // Kill the process after the timeout (in seconds)
        if (timeout>0)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // timeout is in seconds; destroying the process also ends the read loop
                        // below, and a timeout of 0 or less starts no thread.
                        Thread.sleep(timeout * 1000);
                        proc.destroy();
                    } catch (Exception ignored) {
                    }

                }
            }).start();

        // With "noread" the answer is null, and the process runs on with its output never read.
        if (interpreter2.contains("noread")) return null;
        StringBuilder sb = new StringBuilder();

        boolean log = interpreter2.contains("log");
        String line;
        BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        // 0 means no limit. The loop reads a line before testing the count, so with returnLines 2
        // the third line is read and dropped.
        if (returnLines==0) returnLines = Integer.MAX_VALUE;
        while ( ((line = reader.readLine())!=null) && (returnLines-- >0) ) {
            sb.append(line + "\n");
            // In log mode each line is also sent out as it arrives, to the web server when
            // useEventSink is set and as a "Debug" broadcast otherwise.
            if (log)
                if (!useEventSink)
                    broadcastMessage("Debug",line + "\n",false);
                else
                    layoutStateRef.webServer.send(line + "\n");
        }
        return sb.toString();
    }

    /**
     * Boolean.parseBoolean answers true only for "true" in any case, and false for anything else,
     * null included.
     */
    public final boolean toBoolean(String text) {
        try {
            return Boolean.parseBoolean(text);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same result as toBoolean: "TRUE" gives true, while "yes" or null gives false.
     */
    public final boolean parseBoolean(String text, boolean defaultValue) {
        try {
            return Boolean.parseBoolean(text);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * An unknown color text, or null, gives defaultValue.
     */
    public final int parseColorOr(String text, int defaultValue) {
        try {
            return Color.parseColor(text);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Valid colors come back as unsigned 32-bit values, never negative, so -1 can mark a bad one;
     * example: "#FF0000" is 0xFFFF0000, answered as 4294901760.
     */
    public final long parseColorLong(String text) {
        try {
            return unsignedInt(Color.parseColor(text));
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * Non-numeric or null text gives -1.0; parseFloatValue below does the same for floats.
     */
    public final double parseDoubleValue(String text) {
        try {
            return Double.parseDouble(text);
        } catch (Exception e) {
            return -1.0;
        }
    }

    public final float parseFloatValue(String text) {
        try {
            return Float.parseFloat(text);
        } catch (Exception e) {
            return -1.0F;
        }
    }

    public final float parseFloatOrDefault(String text, float defaultValue) {
        try {
            return Float.parseFloat(text);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Rounds half up: "2.5" gives 3 and "-2.5" gives -2; non-numeric or null text gives 0. A value
     * past the int range wraps on the cast, e.g. "1e10" gives 1410065408.
     */
    public final int parseRoundedInt(String text) {
        long round;
        try {
            round = Math.round(Double.parseDouble(text));
        } catch (Exception e) {
            return 0;
        }
        return (int) round;
    }

    /**
     * Example: "7.6" gives 8, while "undefined" keeps defaultValue.
     */
    public final int parseRoundedIntOrDefault(String text, int defaultValue) {
        try {
            defaultValue = (int) Math.round(Double.parseDouble(text));
        } catch (Exception e) {}
        return defaultValue;
    }

    /**
     * Like parseRoundedInt but kept as a long, so "1e10" stays 10000000000.
     */
    public final long parseLongRounded(String text) {
        try {
            return Math.round(Double.parseDouble(text));
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * The page sees this object as "_bridge"; its methods run on the web view's bridge thread, not
     * the UI thread.
     */
    public final class JsBridge {
        @JavascriptInterface
        public String batch(String instanceUrl, String cmds) throws InterruptedException {
            // Commands are split on '|', so one that contains '|' cannot be batched; they run in
            // order and every answer is dropped.
            String[] cmdsArr = cmds.split("\\|");
            for (int i = 0; i < cmdsArr.length; i++)
                call(instanceUrl, cmdsArr[i]);
            return null;
        }

        @JavascriptInterface
        public String call(final String instanceUrl, final String cmd) throws InterruptedException {
            // Cleared first so a command that answers nothing does not hand back the previous
            // answer.
            lastResult = null;
            // Offset 3 skips a three-letter object prefix, so "Lay.SetOnTouch" matches; callback
            // setters run right here on the bridge thread.
            if (cmd.startsWith(".SetOn",3))
                onJsPrompt(webView, "", instanceUrl, cmd, null);
            else {
                // Other commands are posted to the UI thread, which runs them in order, so a later
                // getter waits behind any setters queued before it.
                final CountDownLatch latch = new CountDownLatch(1);
                ioioScript.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onJsPrompt(webView, "", instanceUrl, cmd, null);
                        latch.countDown();
                    }
                });
                // Setters don't wait for the UI thread
                if (!cmd.startsWith(".Set",3)) latch.await();
            }
            // Setters' answers are not waited for, so callers should not use what a setter
            // returns.
            return lastResult;
        }
    }

    /**
     * Reports network changes to the script callback in callbackName with the state and, when
     * connected, the Wi-Fi SSID.
     */
    public class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final NetworkInfo info = (NetworkInfo) intent.getParcelableExtra("networkInfo");
            // Broadcasts without network info are ignored.
            if (info==null) return;
            if (DebugFlags.enabled) {
                Log.d("Nxt", "Network changed:" + info);
            }
            String ssid = "";
            // Get connection details if connected
            if (info.isConnected()) {
                if (DebugFlags.enabled) {
                    Log.d("Nxt", "Network connected");
                }
                // WifiManager gives the SSID in quotes; "\"Home\"" becomes "Home".
                ssid = ((WifiManager)ChromeClient.this.context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID().replace("\"", "");
            }
            // Example call text: OnNet(\"CONNECTED\",\"Home\"), with the quotes escaped for
            // fireEvent; one event is skipped while networkEventSuppressed is set.
            if (ChromeClient.this.callbackName != null && !networkEventSuppressed)
                layoutStateRef.fireEvent(ChromeClient.this.callbackName + "(\\\"" + info.getState() + "\\\",\\\"" + ssid + "\\\")");
            networkEventSuppressed = false;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //                                  Command bridge                                   //
    ///////////////////////////////////////////////////////////////////////////////////////

    // A script command: message is the object id, defaultValue the command ("Xxx.Method", then
    // each argument after a '\f'). A layout, a brick and a plugin have their own routes; any other
    // id names an object in deviceMap (objectCommand), and an id not there is an app command (appCommand).
    // The answer goes to lastResult and, when result is given, to result.confirm.
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        String ret = null;
        // The first command shows that the script has started.
        if (!scriptReady) scriptReady = appStarted = true;
        try {
            // -1 keeps empty trailing arguments, so "Txt.SetText\f" gives ["Txt.SetText", ""] and
            // the method still gets its one argument.
            String[] sArgs = defaultValue.split("\f", -1);
            WebViewHolder h = deviceMap.get(message);
            Object o = (h == null ? null : h.data);
            // Layouts, bricks and plugins are tested first because they have their own routes; a
            // plugin gets the split arguments as they are.
            if (o instanceof LinearLayoutIF || o instanceof FrameLayoutIF || o instanceof CardLayoutIF || o instanceof AbsoluteLayoutIF)
                ret = dispatchViewCommand(message, defaultValue, sArgs);
            else if (o instanceof BrickController)
                ret = handleDeviceCommand(view, message, defaultValue, sArgs);
            else if (o instanceof PluginIF)
                ret = ((PluginIF) o).SendParams(sArgs, null);
            else if (h == null)
                ret = appCommand(sArgs, view);
            else
                ret = objectCommand(message, o, sArgs, view);
        } catch (Exception e) {
            // InvocationTargetException is unwrapped so the log shows the script method's own
            // exception; the command then answers null, which result receives as "".
            Throwable cause = (e instanceof InvocationTargetException ? e.getCause() : e);
            Log.e("Nxt", "Command failed: " + message + " " + String.valueOf(defaultValue).replace('\f', ','), cause);
        }
        lastResult = ret;
        // Only the page's prompt passes a result; bridge and V8 calls pass null and read
        // lastResult instead.
        if (result != null) result.confirm(ret == null ? "" : ret);
        return true;
    }

    // An app command that ScriptController lacks goes on to IOIOScript, then to ChromeClient.
    public String appCommand(String[] sArgs, WebView view) throws Exception {
        // callMethod answers null only when no method matches; a void method answers "", so it
        // still ends the chain.
        String ret = callMethod(layoutStateRef, sArgs, view);
        if (ret == null && ioioScript != null) ret = callMethod(ioioScript, sArgs, view);
        return ret != null ? ret : callMethod(this, sArgs, view);
    }

    // A command that the object lacks goes to IOIOScript's helper that takes the object (its id) first.
    public String objectCommand(String id, Object o, String[] sArgs, WebView view) throws Exception {
        // Example: "Txt.SetText\fHi" on "#4", if the object lacks it, is retried on ioioScript as
        // ["Txt.SetText", "#4", "Hi"], and toArg turns "#4" back into the object for a matching
        // parameter.
        String ret = callMethod(o, sArgs, view);
        if (ret != null || ioioScript == null) return ret;
        String[] args = new String[sArgs.length + 1];
        args[0] = sArgs[0];
        args[1] = id;
        System.arraycopy(sArgs, 1, args, 2, sArgs.length - 1);
        return callMethod(ioioScript, args, view);
    }

    // Calls target's public method named by sArgs[0] (after the '.', case aside) that takes the
    // other sArgs, each converted to its parameter type. When overloads fit, the one taking more
    // texts wins. An object that a create* call returns is registered and its id answered; any
    // other result is answered as text ("" for none).
    public String callMethod(Object target, String[] sArgs, WebView view) throws Exception {
        // Example: "Btn.SetText" looks for SetText, setText or any other case; a name without '.'
        // is used whole, since indexOf gives -1.
        String name = sArgs[0].substring(sArgs[0].indexOf('.') + 1);
        int count = sArgs.length - 1;
        Method best = null;
        int bestScore = -1;
        for (Method m : target.getClass().getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            // A trailing WebView parameter that the command doesn't give is the page it came from.
            boolean page = types.length == count + 1 && types[count] == WebView.class;
            // Methods declared by Object, such as wait or toString, are never commands; the rest
            // need the name and the exact argument count, or one more for the page.
            if (m.getDeclaringClass() == Object.class || (types.length != count && !page) || !m.getName().equalsIgnoreCase(name)) continue;
            int score = 0;
            // A String-like parameter that fits scores 2 and any other fitting one 1; one that
            // does not fit rules the method out. Example: for "Txt.SetTextSize\f12",
            // SetTextSize(float) scores 1 and SetTextSize(String) 2.
            for (int i = 0; i < count && score >= 0; i++)
                score = !argFits(types[i], sArgs[i + 1]) ? -1 : score + (types[i].isAssignableFrom(String.class) ? 2 : 1);
            // A method without parameters scores 0 and still beats the start value -1; on a tie
            // the first one found stays, and getMethods gives no fixed order.
            if (score > bestScore) { best = m; bestScore = score; }
        }
        if (best == null) {
            if (DebugFlags.enabled) Log.d("Nxt", "No method for command: " + sArgs[0] + " (" + count + " args) on " + target.getClass().getName());
            return null;
        }
        Class<?>[] types = best.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < count; i++) args[i] = toArg(types[i], sArgs[i + 1]);
        // The page the command came from fills the extra WebView parameter.
        if (types.length > count) args[count] = view;
        Object ret = best.invoke(target, args);
        // Example: "App.CreateButton\fOK" returning a view answers a new id such as "#7"; a create
        // method returning text, a number or a flag answers it as text.
        if (ret != null && best.getName().toLowerCase(Locale.ROOT).startsWith("create")
                && !(ret instanceof CharSequence || ret instanceof Number || ret instanceof Boolean))
            return registerObject(ret, false, view);
        return ret == null ? "" : ret.toString();
    }

    // Whether a command argument can stand for a parameter of this type.
    public final boolean argFits(Class<?> type, String arg) {
        if (type.isAssignableFrom(String.class)) return true;
        // An empty or left-out argument fits any parameter type, and toArg then gives 0, false,
        // -1.0 or null.
        if (toNullIfNullString(arg) == null || arg.length() == 0) return true;
        if (type == int.class || type == long.class || type == float.class || type == double.class
                || type == Integer.class || type == Long.class || type == Float.class || type == Double.class) {
            // Any number fits any numeric type; "12.5" fits an int parameter and is later rounded
            // to 13.
            try { Double.parseDouble(arg); return true; } catch (Exception e) { return false; }
        }
        // Only "true" or "false" in any case fit a flag, so "1" does not.
        if (type == boolean.class || type == Boolean.class) return arg.equalsIgnoreCase("true") || arg.equalsIgnoreCase("false");
        if (type == ThemeConfig.class) return true;
        WebViewHolder h = deviceMap.get(arg);
        // Other types need a registered id whose object is of that type; a WebViewHolder parameter
        // accepts any registered id.
        return h != null && (type.isInstance(h.data) || type == WebViewHolder.class);
    }

    // A command argument converted to a parameter type: numbers and flags are parsed, "#n" ids
    // give the registered object, and texts stay texts ("undefined" or "null", a left-out one, is null).
    public final Object toArg(Class<?> type, String arg) {
        if (type == String.class || type == CharSequence.class) return toNullIfNullString(arg);
        // Numeric text that does not parse gives 0 for int and long, and -1 for float and double;
        // example: "" gives 0 for an int parameter.
        if (type == int.class || type == Integer.class) return parseRoundedInt(arg);
        if (type == long.class || type == Long.class) return parseLongRounded(arg);
        if (type == float.class || type == Float.class) return parseFloatValue(arg);
        if (type == double.class || type == Double.class) return parseDoubleValue(arg);
        if (type == boolean.class || type == Boolean.class) return toBoolean(arg);
        WebViewHolder h = deviceMap.get(arg);
        if (h != null && type.isInstance(h.data)) return h.data;
        // A holder parameter (ScrollViewIF.bindScroll) takes the registry entry itself.
        if (h != null && type == WebViewHolder.class) return h;
        // A dialog's theme: a theme name ("Dark", "Light", ...) gives that theme, none the app's theme.
        if (type == ThemeConfig.class) return toNullIfNullString(arg) == null || arg.length() == 0 ? darkTheme : new ThemeConfig(arg);
        // Leftover types that accept a String, such as Object, get the text; any other type gets
        // null.
        if (type.isAssignableFrom(String.class)) return toNullIfNullString(arg) == null ? null : arg;
        return null;
    }

    // Runs an event script in the node engine: it goes to the node plugin(s), delayed by ms.
    public void runNodeEvent(final String script, int delay, final boolean safeRun) {
        // Each registered plugin gets the script as a "Run" message with typed pairs, "string"
        // then the script and "boolean" then the flag; with no plugin registered nothing happens.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (WebViewHolder h : deviceMap.values()) {
                    if (h.data instanceof PluginIF)
                        ((PluginIF) h.data).SendParams(new String[]{"Plg.Send", "Run", "string", script, "boolean", safeRun ? "true" : "false"}, null);
                }
            }
        }, delay);
    }

    /**
     * A script run later on the handler. For the node engine the flag says the script runs through
     * _SafeRun; for a V8 timer it says the timer repeats, every interval ms.
     */
    public static class DelayedEventRunnable implements Runnable {
        public final ChromeClient client;
        public final boolean flag;
        public final String script;
        public int interval = 0;
        public int id = 0;
        public V8Function function = null;

        public DelayedEventRunnable(ChromeClient client, boolean flag, String script) {
            this.client = client;
            this.flag = flag;
            this.script = script;
        }

        @Override
        public void run() {
            // Without a V8 engine the script goes straight to the node plugins, with flag as the
            // safe-run setting.
            if (client.v8 == null) {
                client.runNodeEvent(script, 0, flag);
                return;
            }
            // A one-shot timer removes itself before running, so clearTimeout from inside it finds
            // nothing to stop.
            if (interval <= 0) client.timers.remove(id);
            try {
                if (function != null) {
                    // A kept function is called with no receiver or arguments, and any V8 object
                    // it returns is released at once.
                    Object result = function.call(null, null);
                    if (result instanceof Releasable) ((Releasable) result).release();
                } else client.v8.executeScript(script, "event", 0);
            } catch (Exception e) {
                Log.e("Nxt", "V8 event failed: " + script, e);
            }
            // A repeating timer posts itself again only while it is still in timers, so
            // clearInterval from inside the callback stops it; otherwise the kept function is
            // released, as it will not run again.
            if (interval > 0 && client.timers.containsKey(id)) client.handler.postDelayed(this, interval);
            else if (function != null) function.release();
        }
    }

}
