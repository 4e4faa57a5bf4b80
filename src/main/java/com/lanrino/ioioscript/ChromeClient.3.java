package com.lanrino.ioioscript;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eclipsesource.v8.V8;
import com.lanrino.droidscript.ScriptService;
import com.tma.app1tma.R;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import unnamed.BluetoothLink2;
import unnamed.BrickController;
import unnamed.ComponentHolder;
import unnamed.DebugFlags;
import unnamed.DialogOptions;
import unnamed.DialogUtils;
import unnamed.LocationReceiver;
import unnamed.PrimaryComponent;
import unnamed.PromptCancelListener;
import unnamed.PromptClickListener;
import unnamed.PromptDismissListener;
import unnamed.ScriptController;
import unnamed.ScriptMediaPlayer;
import unnamed.ScriptUtils;
import unnamed.SecondaryComponent;
import unnamed.SpeechRecognitionHandler;
import unnamed.SynthClient;
import unnamed.WebViewHolder;

/**
 * Overrides handlers for various web actions
 */
public class ChromeClient extends WebChromeClient {

    public static boolean debugBuild;
    public static HashMap<String, WebViewHolder> deviceMap;
    public static int idCounter;
    public static String cancelLabel = "Cancel";
    public static ChromeClient currentInstance = null;
    public static String customCancelLabel = null;

    public static boolean globalFlag;
    public static boolean leakCheckActive;
    public String actionPrefix = "Broadcast";
    public static String deviceName = "device";
    public static boolean autoFlush;
    public ScriptController layoutStateRef = null;
    public Context context = null;
    public IOIOScript ioioScript = null;
    public WebView webView = null;
    public ScriptService scriptService = null;
    public String appName;
    public static boolean cookieSyncOff;
    public static boolean cookieSyncBlocked;
    public boolean suppressErrors = false;
    public WebView backWebView = null;
    public static boolean appCommandMode;
    public String autoAppName;
    public static DialogOptions darkTheme = new DialogOptions("Dark");

    public V8 engine;
    public ComponentHolder components;

    public static String okLabel = "OK";
    public static String customOkLabel = null;

    public boolean busy = false;
    public Handler handler = new Handler();
    public BroadcastReceiver receiver = null;
    public boolean listening = false;
    public String broadcastPrefix;
    public String callbackName = null;
    public String callbackAction = null;
    public volatile boolean stopped = false;
    public volatile boolean released = false;

    public void logMessage(String msg) {
        onConsoleMessage(new ConsoleMessage(msg, null, -1, ConsoleMessage.MessageLevel.LOG));
    }

    public void logError(String msg, int line, String fileName) {
        onConsoleMessage(new ConsoleMessage(msg, fileName, line, ConsoleMessage.MessageLevel.ERROR));
    }

    public void scheduleScript(String script, int delay) {
        handler.postDelayed(new EventRunnable(this, script), delay);
    }

    public void scheduleCallback(String callback, int delay, boolean isRecurring) {
        handler.postDelayed(new DelayedEventRunnable(this, isRecurring, callback), delay);
    }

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
        if (device == null) {
            return null;
        }

        String id = "#" + Integer.toString(idCounter++);
        deviceMap.put(id, new WebViewHolder(device, null, webView, isClosable));

        if (DebugFlags.verbose) Log.d("Nxt", "Object Count = " + Integer.toString(deviceMap.size()));
        try {
            ((IBase) device).SetId(id);
        } catch (Exception e) {
            if (DebugFlags.verbose) Log.d("Nxt", "IBase not implemented: " + device.getClass().getName());
        }

        return id;
    }

    public class JsEngine extends V8 {
        public JsEngine() {
            super(null);
        }

        @Override
        public Object executeScript(String script, String fileName, int lineNumber) {
            return super.executeScript(script, fileName, lineNumber);
        }
    }

	/** Returns the value as an unsigned 32-bit number. */
	public long unsignedInt(int i){return i & 0xFFFFFFFFL;}
	public final String stringOrDefault(String value, String def){return("undefined".compareToIgnoreCase(value) == 0 || "null".compareToIgnoreCase(value) == 0) ? def: value;}

	public final String toNullIfUndefined( final String value) {
        return "undefined".compareToIgnoreCase(value) == 0 || "null".compareToIgnoreCase(value) == 0 ? null : value;
    }

    public final String toNullIfNullString(final String value) {
        return "undefined".compareToIgnoreCase(value) == 0 || "null".compareToIgnoreCase(value) == 0 ? null : value;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String errorMessage = consoleMessage.message();
        int lineNumber = consoleMessage.lineNumber();
        String sourceId = consoleMessage.sourceId();
        if (consoleMessage.messageLevel().compareTo(ConsoleMessage.MessageLevel.ERROR) == 0 && suppressErrors) {
            return true;
        }
        if (ConsoleMessage.MessageLevel.ERROR == consoleMessage.messageLevel()) {
            boolean showErrorDialog = lineNumber >= -1;
            int errorIndex = errorMessage.indexOf(":");
            if (errorIndex > -1) {
                errorMessage = errorMessage.substring(errorIndex + 1);
            }

            errorMessage = "Script Error: " + errorMessage.replace("#<Obj> ", "").replace("#<an Obj> ", "");
            String prefix = actionPrefix;
            if (prefix != "Broadcast" && prefix != null) {
                if (prefix != null && ioioScript != null) {
                    ioioScript.fireDefaultEvent(actionPrefix + "(\\\"" + errorMessage + "\\\", " + lineNumber + ", \\\"" + sourceId + "\\\")");
                    return true;
                }
                if (showErrorDialog && ioioScript != null) {
                    ioioScript.showErrorDialog(errorMessage + "\n" + "\n" + "Line: " + lineNumber + "\n" + "Source: " + sourceId, "Script Error");
                }
            } else {
				broadcastMessage("ScriptError", errorMessage + "|" + lineNumber + "|" + sourceId, true);
                if (showErrorDialog && ioioScript != null) {
                    boolean showLocation = lineNumber > -1;
                    ioioScript.postErrorMessage(errorMessage, lineNumber, sourceId, showLocation);
                } else {
                    broadcastMessage("ShowError", errorMessage + "|" + lineNumber + "|" + sourceId, true);
                }
                if (ioioScript == null) {
                    layoutStateRef.exitApp(true);
                }
            }
        } else if (DebugFlags.echoConsole) {
            layoutStateRef.logMessage(new String[]{errorMessage}, false, true, 0, true);
        }

        return true;
    }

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

    public void releaseAll() {
        try {
            if (DebugFlags.verbose) {
                Log.d("Nxt", "Releasing all objects");
            }

            if (ioioScript != null) {
                if (!cookieSyncOff && !cookieSyncBlocked) {
                    CookieSyncManager.getInstance().sync();
                }

                released = true;
                if (ioioScript.webView != null) {
                    ioioScript.webView.onPause();
                }

                if (ioioScript.webView != null) {
                    ioioScript.webView.destroy();
                }

                ScriptUtils.setStringPref(this.context, "_SharedFiles", null, "spremote");
                ScriptUtils.setStringPref(this.context, "_SharedText", null, "spremote");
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

            // Release every registered object and drop it from the map.
            Iterator<String> iterator = deviceMap.keySet().iterator();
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

    public String runTermuxCommand(String type, String executable, String args, String options) {
        type = type.toLowerCase(Locale.ROOT);
        options = options.toLowerCase(Locale.ROOT);

        if ("termux".equals(type)) {
            if (!ScriptUtils.isPackageInstalled(this.context, "com.termux")) {
                return "NoTermux";
            } else if (!ScriptUtils.isPackageInstalled(this.context, "com.termux.tasker")) {
                return "NoPlugin";
            } else {
                Intent pluginIntent = new Intent();
                pluginIntent.setAction("com.twofortyfouram.locale.intent.action.FIRE_SETTING");
                pluginIntent.setPackage("com.termux.tasker");
                pluginIntent.setComponent(new ComponentName("com.termux.tasker", "com.termux.tasker.FireReceiver"));

                Bundle pluginBundle = new Bundle();
                pluginBundle.putString("com.termux.tasker.extra.EXECUTABLE", executable);
                pluginBundle.putString("com.termux.execute.arguments", args);
                pluginBundle.putBoolean("com.termux.tasker.extra.TERMINAL", !options.contains("hide"));
                pluginBundle.putInt("com.termux.tasker.extra.VERSION_CODE", 1);

                pluginIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", pluginBundle);
                this.context.sendBroadcast(pluginIntent);
            }
        }
        return "";
    }

    public final void registerIntentCallback(final String callbackName, String action) {
        BroadcastReceiver intentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (callbackName != null) {
                    String param = ScriptUtils.intentToJson(intent).replace("\\", "\\\\").replace("\"", "\\\"");
                    layoutStateRef.fireEvent(callbackName + "(" + param + ")");
                }
            }
        };

        context.registerReceiver(intentReceiver, new IntentFilter(action));
    }

    public void loadV8Scripts(String directory, String fileName, boolean isHtml, boolean runInitOnly, boolean isReload) {
        try {
            String script = ScriptUtils.readFileText(this.context.getAssets(), "/android_asset/app.js", (String) null, IOIOScript.mainDirectory);
            this.engine.executeScript(script, "app.js", 0);
            String script2 = ScriptUtils.readFileText(this.context.getAssets(), "/android_asset/v8.js", (String) null, IOIOScript.mainDirectory);
            this.engine.executeScript(script2, "v8.js", 0);
            String script3 = ScriptUtils.readFileText(this.context.getAssets(), "/android_asset/util.js", (String) null, IOIOScript.mainDirectory);
            this.engine.executeScript(script3, "util.js", 0);
            String script4 = ScriptUtils.readFileText(this.context.getAssets(), "/android_asset/sql.js", (String) null, IOIOScript.mainDirectory);
            this.engine.executeScript(script4, "sql.js", 0);
            String script5 = ScriptUtils.readFileText(this.context.getAssets(), "/android_asset/tabs.js", (String) null, IOIOScript.mainDirectory);
            this.engine.executeScript(script5, "tabs.js", 0);
            String script6 = ScriptUtils.readFileText(this.context.getAssets(), "/android_asset/dlg.js", (String) null, IOIOScript.mainDirectory);
            this.engine.executeScript(script6, "dlg.js", 0);
            String script7 = ScriptUtils.readFileText(this.context.getAssets(), "/android_asset/nxt.js", (String) null, IOIOScript.mainDirectory);
            this.engine.executeScript(script7, "nxt.js", 0);
            String script8 = ScriptUtils.readFileText(this.context.getAssets(), "/android_asset/bws.js", (String) null, IOIOScript.mainDirectory);
            this.engine.executeScript(script8, "bws.js", 0);
            if (!runInitOnly) {
                String script9 = ScriptUtils.readFileText(this.context.getAssets(), directory + fileName, (String) null, IOIOScript.mainDirectory);
                this.engine.executeScript(script9, directory + fileName, 0);
                String initCall = "_Run('OnCreate(" + (isHtml ? "true" : "false") + "," + (isReload ? "true" : "false") + ")')";
                this.engine.executeScript(initCall, null, 0);
            }
        } catch (Exception ex) {
            Log.e("Nxt", "Error loading V8:", ex);
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        callback.invoke(origin, this.ioioScript.menuKeyEnabled, false);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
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
			builder.setCancelable(false);
			builder.setPositiveButton(((customOkLabel == null) ? okLabel : customOkLabel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					result.confirm();
				}
			});
			AlertDialog dialog = builder.create();
            dialog.show();

			if(darkTheme.fontName != null) {
				try {
					LinearLayout contentPanel = (LinearLayout) dialog.findViewById(context.getResources().getIdentifier("contentPanel", "id", "android"));
					DialogUtils.applyPanelStyle(context, contentPanel, darkTheme.fontName, darkTheme.titlePrefix);
					LinearLayout buttonPanel = (LinearLayout) dialog.findViewById(context.getResources().getIdentifier("buttonPanel", "id", "android"));
					DialogUtils.applyPanelStyle(context, buttonPanel, darkTheme.fontName, darkTheme.titlePrefix);
				} catch (Exception ex) {}
			}
			else if(darkTheme.dialogColor > -1) {

				int color = (int) darkTheme.dialogColor;
                ((LinearLayout)dialog.findViewById(this.context.getResources().getIdentifier("contentPanel", "id", "android"))).setBackgroundDrawable(new ColorDrawable(color));
                ((LinearLayout)dialog.findViewById(this.context.getResources().getIdentifier("buttonPanel", "id", "android"))).setBackgroundDrawable(new ColorDrawable(color));

            }

			if(darkTheme.textColor1 > -1)
                ((TextView)dialog.findViewById(android.R.id.message)).setTextColor((int) darkTheme.textColor1);
            

			DialogUtils.applyDialogStyle(dialog, darkTheme.dialogBtnColor, darkTheme.headerColor);

			if(darkTheme.insets != null) 
			    DialogUtils.applyWindowStyle(dialog, context, darkTheme.insets.bottom, darkTheme.insets.right, darkTheme.insets.left, darkTheme.insets.top);
		}

        return true;
    }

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

    public final void showFatalDialog(String title, String message) {
        if (this.ioioScript != null) {
            if (this.ioioScript.currentDialog != null) {
                this.ioioScript.currentDialog.dismiss();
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
}
