package com.lanrino.ioioscript;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.eclipsesource.v8.V8;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import unnamed.DebugFlags;
import unnamed.StringUtils;
import unnamed.ScriptController;
import unnamed.WebBridge;

public class ChromeClient extends WebChromeClient {

    public static boolean useEventSink;
    public static boolean legacyMode;
    public static boolean autoFlush;
    public static boolean appCommandMode;
    public static ChromeClient instance = null;
    public String appName;
    public WebBridge webBridge;
    public V8 v8;
    public String lastResult;
    public JsBridge jsBridge;
    public IOIOScript ioioScript = null;
    public Context context = null;
    public WebView webView = null;
    public boolean initialized = false;
    public String broadcastId = "Broadcast";
    public String pendingCallback = null;
    public String callbackName = null;
    public boolean networkEventSuppressed = false;
    public ScriptController layoutStateRef = null;
    public boolean paused = false;
    public int requestCount = 0;
    public Handler handler = new Handler();
    public volatile boolean stopping = false;
    public volatile boolean running = false;
    public volatile boolean waitingForInput = false;

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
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
            if (ioioScript.fileChooserCallback != null) {
                ioioScript.fileChooserCallback.onReceiveValue(null);
                ioioScript.fileChooserCallback = null;
            }
            ioioScript.fileChooserCallback = filePathCallback;
            Intent intent = fileChooserParams.createIntent();
            ioioScript.startActivityForResult(intent, 77);
        } catch (Exception e) {
        }
        return true;
    }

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
        if (!cmd2.equals(cmd)) {
            DataOutputStream os = new DataOutputStream(proc.getOutputStream());
            os.writeBytes(cmd + "\n");
            try { if (!autoFlush) os.flush(); } catch (Exception ignored) {}
        }
        // Kill the process after the timeout (in seconds)
        if (timeout>0)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(timeout * 1000);
                        proc.destroy();
                    } catch (Exception ignored) {
                    }

                }
            }).start();

        if (interpreter2.contains("noread")) return null;
        StringBuilder sb = new StringBuilder();

        boolean log = interpreter2.contains("log");
        String line;
        BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        if (returnLines==0) returnLines = Integer.MAX_VALUE;
        while ( ((line = reader.readLine())!=null) && (returnLines-- >0) ) {
            sb.append(line + "\n");
            if (log)
                if (!useEventSink)
                    broadcastMessage("Debug",line + "\n",false);
                else
                    layoutStateRef.eventSink.write(line + "\n");
        }
        return sb.toString();
    }

    public final boolean parseBoolean(String text) {
        try {
            return Boolean.parseBoolean(text);
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean parseBooleanOr(String text, boolean defaultValue) {
        try {
            return Boolean.parseBoolean(text);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public final int parseColorOr(String text, int defaultValue) {
        try {
            return Color.parseColor(text);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public final long parseColorLong(String text) {
        try {
            return colorToLong(Color.parseColor(text));
        } catch (Exception e) {
            return -1L;
        }
    }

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

    public final float parseFloatOr(String text, float defaultValue) {
        try {
            return Float.parseFloat(text);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public final int parseIntRounded(String text) {
        long round;
        try {
            round = Math.round(Double.parseDouble(text));
        } catch (Exception e) {
            return 0;
        }
        return (int) round;
    }

    public final int parseIntRoundedOr(String text, int defaultValue) {
        try {
            defaultValue = (int) Math.round(Double.parseDouble(text));
        } catch (Exception e) {}
        return defaultValue;
    }

    public final long parseLongRounded(String text) {
        try {
            return Math.round(Double.parseDouble(text));
        } catch (Exception e) {
            return 0L;
        }
    }

    public final class JsBridge {
        @JavascriptInterface
        public String batch(String instanceUrl, String cmds) throws InterruptedException {
            String[] cmdsArr = cmds.split("\\|");
            for (int i = 0; i < cmdsArr.length; i++)
                call(instanceUrl, cmdsArr[i]);
            return null;
        }

        @JavascriptInterface
        public String call(final String instanceUrl, final String cmd) throws InterruptedException {
            lastResult = null;
            if (cmd.startsWith(".SetOn",3))
                onJsPrompt(webView, "", instanceUrl, cmd, null);
            else {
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
            return lastResult;
        }
    }

    public class JsEngine extends V8 {

        public JsEngine() {
            super(null);
        }

       @Override
       public Object o(final String script,final String location,final int lineNumber) {

            return super.o(script, location, lineNumber);
        }

    }

    public class Console {
        public void err(String text) {
            if (DebugFlags.enabled) {
                boolean commandMode = ChromeClient.appCommandMode;
                StringUtils.logPrefixed("[ERROR] ", text, "Nxt");
            }
        }

        public void error(String text) {
            if (DebugFlags.enabled) {
                boolean commandMode = ChromeClient.appCommandMode;
                StringUtils.logPrefixed("[ERROR] ", text, "Nxt");
            }
        }

        public void log(Object text) {
            if (DebugFlags.enabled) {
                boolean commandMode = ChromeClient.appCommandMode;
                Log.d("Nxt", "[INFO] " + text);
            }
            onConsoleMessage(new ConsoleMessage(text.toString(), null, -1, ConsoleMessage.MessageLevel.LOG));
        }
    }

    public class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final NetworkInfo info = (NetworkInfo) intent.getParcelableExtra("networkInfo");
            if (info==null) return;
            if (DebugFlags.enabled) {
                boolean commandMode = ChromeClient.appCommandMode;
                Log.d("Nxt", "Network changed:" + info);
            }
            String ssid = "";
            // Get connection details if connected
            if (info.isConnected()) {
                if (DebugFlags.enabled) {
                    boolean commandMode = ChromeClient.appCommandMode;
                    Log.d("Nxt", "Network connected");
                }
                ssid = ((WifiManager)ChromeClient.this.context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID().replace("\"", "");
            }
            if (ChromeClient.this.callbackName != null && !networkEventSuppressed)
                layoutStateRef.fireEvent(ChromeClient.this.callbackName + "(\\\"" + info.getState() + "\\\",\\\"" + ssid + "\\\")");
            networkEventSuppressed = false;
        }
    }


}
