/*
 * Embeds a WebView whose behaviour is fixed in the constructor by keyword flags found in a
 * lower-cased options string. Its events go back to the hosting IOIOScript activity through
 * script.callObject, which gets the view id and the name of a script callback. WebPageClient
 * handles navigation, load errors, authentication, SSL and request blocking. WebChromeHandler
 * handles console output, dialogs, permissions and progress, and GestureListener turns scroll and
 * fling gestures into simulated scrolls. The inner classes read shared fields such as
 * pageFinished, progressDone and the callback names, which the public setters and navigation
 * methods set or reset.
 */
package com.lanrino.ioioscript;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import unnamed.AndroidUtils;
import unnamed.ByteCodec;
import unnamed.DebugFlags;
import unnamed.GestureHolder;
import unnamed.JsEvaluator;
import unnamed.NoActionMode;
import unnamed.ScriptController;
import unnamed.StringUtils;
import unnamed.WebViewResetter;

//Wraps the android WebView, configured by an options string and reporting to script callbacks
public class WebViewIF extends WebView implements IBase {
    public static final int defaultIndex = 0;
    /**
     * Substrings matched against every intercepted request URL; null means nothing is blocked.
     * Filled by setBlockedUrls.
     */
    public String[] blockedUrls;
    /**
     * Name of the script callback that receives touch events; a non-null value turns on touch
     * reporting in onTouchEvent even without gameview.
     */
    public String touchTarget;
    public String viewId;
    /**
     * Each callback or error page is active only while non-null. A null authUser makes HTTP auth
     * requests get cancelled.
     */
    public String authUser, authPassword, errorCallback, consoleCallback, urlCallback, requestCallback, errorPage;
    /**
     * Written while a "sync" evaluateScript call waits and read after its latch is released; reset
     * to null before each such call.
     */
    public String syncResult;
    /**
     * Last connection returned by onCreateInputConnection; simulateKey sends through it when
     * basicInput is set.
     */
    public InputConnection inputConnection;
    public boolean basicInput = false;
    /**
     * When true, onTouchEvent offers each event to the gesture detector first, and an event the
     * detector consumes never reaches WebView.
     */
    public volatile boolean padScroll = false;
    /**
     * pageFinished is false from a load request until a non-redirect onPageFinished, and gfx touch
     * forwarding waits for it. progressDone stops progress reports after the first 100 unless
     * allProgress is set.
     */
    public boolean gameView = false, pageFinished = false, progressDone = false, allProgress = false, showProgress = false;
    /**
     * An empty urlFrom disables URL replacement, because the length check in
     * shouldOverrideUrlLoading fails.
     */
    public String urlFrom = "", urlTo = "";
    /**
     * Flags that the constructor sets from options keywords; all of them keep these defaults when
     * their keyword is absent.
     */
    public boolean noApp = false, useBrowser = false, allowCapture = true, allowLocate = true, touchEnabled = true, noActionBar = false, pauseEnabled = true;
    public Context context;
    public IOIOScript script;
    public String options;
    public WebSettings settings;
    public WebChromeHandler chromeHandler;
    public GestureHolder gestureHelper;

    /**
     * Tracks redirects: a URL override that arrives before the current page finished sets
     * redirecting, and the next onPageFinished is then treated as the end of an intermediate page.
     */
    public class WebPageClient extends WebViewClient {
        public boolean redirecting = false;

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Strips the Chromium prefix, so "net::ERR_NAME_NOT_RESOLVED" becomes
            // "ERR_NAME_NOT_RESOLVED" for both the error page and the callback.
            description = description.replace("net::","");
            try {
                //custom error page, to not show android default error
                if(errorPage != null) {
                    // The error page is loaded from the mapped main directory, and the error text
                    // and failing URL are appended as the error and url query parameters for the
                    // page to read.
                    loadUrl("file://"+AndroidUtils.mapPath(IOIOScript.mainDir,"")+errorPage+"?error="+description+"&url="+failingUrl);
                }
            } catch(Exception ex) { ex.printStackTrace(); }
            // Runs even when an error page was just loaded. The arguments are description, numeric
            // code and failing URL, with both strings wrapped by jsText.
            if(errorCallback != null)
                script.callObject(viewId,errorCallback,jsText(description)+", "+errorCode+", "+jsText(failingUrl),0);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Clearing this stops gfx touch forwarding until the new page reports finished.
            pageFinished = false;
            if(showProgress)
                script.chromeClient.layoutStateRef.showLoadingDialog("","nodim",ChromeClient.darkTheme);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Example: page A starts and shouldOverrideUrlLoading(B) runs first, so redirecting is
            // true. A's finish then only clears redirecting and pageFinished stays false. B's
            // finish sets pageFinished and dismisses the loading dialog.
            boolean wasRedirect = redirecting;
            if(!wasRedirect)
                pageFinished = true;
            if(pageFinished && !wasRedirect) {
                if(showProgress)
                    script.chromeClient.layoutStateRef.dismissDialog();//cancel loading dialog
            } else
                redirecting = false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // With a URL callback set, every navigation is reported and cancelled; the page
            // changes only if the script loads something itself.
            if(urlCallback != null) { //app is managing urls
                script.callObject(viewId,urlCallback,jsText(url),0);
                return true;
            }

            boolean replaced = urlFrom.length() > 0 && url.contains(urlFrom);
            if(replaced)
                url = urlTo;

            // An override that arrives before the current page finished counts as a redirect, so
            // onPageFinished keeps the loading dialog up.
            if(!pageFinished) {
                if (DebugFlags.enabled)
                    Log.d("Nxt","redirect");
                redirecting = true;
            }
            pageFinished = false;
            // Returning false lets WebView load the original URL itself, but a replaced URL has to
            // be loaded explicitly and the original cancelled.
            if(!useBrowser) {
                if(replaced) {
                    view.loadUrl(url);
                    return true;
                }
                return false; //redirect stays in app
            }
            try {
                // With usebrowser, http and https links open in an external activity and other
                // schemes go to openFile. Failures are ignored, and WebView never loads the link
                // either way.
                if (url.startsWith("http")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(i);
                } else {
                    script.chromeClient.layoutStateRef.openFile(url,null,null);
                }
            } catch(Exception ex) {  }
            return true;
        }

        @Override
        public void onReceivedSslError( WebView view, SslErrorHandler handler, SslError error ) {
            // Only the exact keyword "ignoresslerrors" in options makes the load continue past
            // certificate errors; any other value cancels it.
            if(options.contains("ignoresslerrors"))
                handler.proceed() ; //ignore errors
            else
                handler.cancel(); //default behaviour is cancel on ssl error
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Credentials come from setAuth; authPassword may still be null when only a user name
            // was given.
            if (authUser != null){
                handler.proceed(authUser, authPassword);
            } else {
                handler.cancel();
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,  WebResourceRequest request) {
            String url =request.getUrl().toString();

            // Only API 24 and later report requests, since isRedirect needs that level. This
            // method runs off the UI thread, so the callback is made from a background thread.
            if(requestCallback != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                script.callObject(viewId,requestCallback,jsText(url)+","+jsText(request.getMethod())+","+request.isForMainFrame()+","+request.isRedirect(),0);

            //blocked urls get an empty response
            if(blockedUrls != null)
                for(int i=0; i<blockedUrls.length; i++)
                    if(url.contains(blockedUrls[i])) {
                        // A null data stream gives the page an empty text/plain body instead of
                        // the real resource. Matching is by substring, so the first entry
                        // contained in the URL wins.
                        return new WebResourceResponse("text/plain","UTF-8",null);
                    }

            // Unblocked requests fall through to WebView's normal network loading.
            return super.shouldInterceptRequest(view, request);
        }

    }

    /**
     * owner is set by the constructor before the handler is registered, and progressCallback by
     * setProgressCallback; both are read by the overrides below.
     */
    public class WebChromeHandler extends WebChromeClient {
        public String progressCallback;
        public WebViewIF owner;

        //Grant page permission requests unless capture is disabled
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if(DebugFlags.enabled)
                Log.d("Nxt","onPermissionRequest");
            // All requested resources, such as camera and microphone, are granted together;
            // nocapture denies the whole request.
            if(allowCapture)
                request.grant(request.getResources());
            else
                request.deny();
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cmsg) {
            // Order of precedence: a console callback gets every message. Otherwise errors go to
            // errorCallback, or are dropped under "ignoreerrors". Anything left is forwarded to
            // the activity's chrome client.
            if(consoleCallback != null) {
                boolean isError = cmsg.messageLevel() == ConsoleMessage.MessageLevel.ERROR;
                // The message is base64-encoded so quotes and newlines in it can't break the
                // generated call; atob decodes it inside the page's script.
                String msg = android.util.Base64.encodeToString(cmsg.message().getBytes(),android.util.Base64.NO_WRAP);
                // Arguments are message, source line, source id and a boolean error flag.
                script.callObject(viewId,consoleCallback,"atob(\\\""+msg+"\\\"),"+cmsg.lineNumber()+","+jsText(cmsg.sourceId())+","+isError,0);
                return true;
            }
            if(cmsg.messageLevel() == ConsoleMessage.MessageLevel.ERROR && errorCallback != null) {
                String msg = android.util.Base64.encodeToString(cmsg.message().getBytes(),android.util.Base64.NO_WRAP);
                // errorCallback here receives message, line and source, while onReceivedError
                // sends description, code and URL, so the same callback sees two argument shapes.
                script.callObject(viewId,errorCallback,"atob(\\\""+msg+"\\\"),"+cmsg.lineNumber()+","+jsText(cmsg.sourceId()),0);
                return true;
            }
            if(cmsg.messageLevel() == ConsoleMessage.MessageLevel.ERROR && options.contains("ignoreerrors"))
                return true;
            // Returning true for every message suppresses WebView's own console logging; only the
            // activity's handler sees it.
            owner.script.chromeClient.onConsoleMessage(cmsg);
            return true;
        }

        @Override
        public boolean onJsPrompt (WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            //"wgl:reload" prompt resets the view on the main thread
            if(message.startsWith("#") && defaultValue.equals("wgl:reload")) {
                // The reset is posted so WebViewResetter runs on the view's thread. The prompt is
                // confirmed at once with an empty string, so the page's prompt() call returns "".
                post(new WebViewResetter(WebViewIF.this));
                result.confirm("");
                return true;
            }
            // Each branch returns true with the result handed over, so the WebView default dialog
            // never appears and the called handler is left to confirm or cancel it.
            if(noApp) {
                owner.script.chromeClient.showPromptDialog(message,defaultValue,result);
                return true;
            }
            owner.script.chromeClient.onJsPrompt(view,url,message,defaultValue,result); return true;
        }
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            owner.script.chromeClient.onJsAlert(view,url,message,result); return true; }
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            owner.script.chromeClient.onJsConfirm(view,url,message,result); return true; }
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            owner.script.chromeClient.onShowFileChooser(webView,filePathCallback,fileChooserParams);
            return true; }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The third argument, false, means the decision is not retained, so each geolocation
            // request is answered again from allowLocate.
            callback.invoke(origin, allowLocate, false);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Example: a load reports 10, 50 and 100, and all three reach the callback. The next
            // page's 10 is suppressed unless allProgress is set or a navigation method reset
            // progressDone.
            if(progressCallback != null && (!progressDone || allProgress)) {
                script.callObject(viewId,progressCallback,""+newProgress,0);
                if(newProgress == 100)
                    progressDone = true;
            }
        }
    }

    public WebViewIF(Context context, String pOptions, int initialScale) {
        super(context);
        this.context = context;
        //context is expected to be the IOIOScript activity
        script = (IOIOScript) context;
        // Keywords are matched as lower-case substrings, so they overlap: "allprogress" also
        // contains "progress" and sets showProgress, and "overview" alone turns on both overview
        // mode and the wide viewport.
        options = pOptions.toLowerCase(Locale.ROOT);

        IOIOScript.setLayoutOptions(this, options, "");

        settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setBlockNetworkImage(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setGeolocationEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);

        // Lets pages start audio and video without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);

        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        if(options.indexOf("allowzoom") > -1) {
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
        }
        // Clears pauseEnabled; this class doesn't read it itself.
        if(options.contains("nopause"))
            pauseEnabled = false;
        if(options.indexOf("autozoom") > -1)
            settings.setLoadWithOverviewMode(true);
        if(options.indexOf("wide") > -1)
            settings.setUseWideViewPort(true);
        if(options.indexOf("overview") > -1) {
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
        }
        if(options.indexOf("fast") > -1) {
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        }
        if(options.indexOf("usebasicinput") > -1) {
            basicInput = true;
        }
        if(options.indexOf("progress") > -1) {
            showProgress = true;
        }
        if(options.contains("noapp")) {
            noApp = true;
        }
        if(options.contains("usebrowser")) {
            useBrowser = true;
        }
        if(options.contains("nolocate")) {
            allowLocate = false;
        }
        if(options.contains("nocapture")) {
            allowCapture = false;
        }
        if(options.contains("gameview")) {
            gameView = true;
            // gameview replaces the whole user agent string; a later setUserAgent call overrides
            // it again.
            settings.setUserAgentString("Android,DsGameView");
        }
        if(options.contains("noactionbar")) {
            noActionBar = true;
        }
        if(options.contains("allprogress")) {
            allProgress = true;
        }
        // The scale is a percentage; WebView treats 0 as its default scaling.
        setInitialScale(initialScale);

        if(options.indexOf("scrollfade") > -1)
            setScrollbarFadingEnabled(true);
        else
            setScrollbarFadingEnabled(false);
        if(options.indexOf("noscrollbar") > -1) {
            setVerticalScrollBarEnabled(false);
            setHorizontalScrollBarEnabled(false);
        }

        setLayerType(LAYER_TYPE_HARDWARE, null);

        // Every new view starts with empty history, form data and cache; clearCache(true) also
        // deletes the disk cache files.
        clearHistory();
        clearFormData();
        clearCache(true);

        // The local variable shadows the field, but both refer to the same handler. owner is
        // assigned before registration so the callbacks never see a null owner.
        WebChromeHandler chromeHandler = new WebChromeHandler();
        this.chromeHandler = chromeHandler;
        chromeHandler.owner = this;
        setWebChromeClient(chromeHandler);

        setWebViewClient(new WebPageClient());
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);

        //consume long clicks
        if(options.indexOf("nolongtouch") > -1) {
            setLongClickable(false);
            setOnLongClickListener(new OnLongClickListener() {
                @Override  public boolean onLongClick(View v) { return true; }
            });
        }

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.setAcceptFileSchemeCookies(true);

        this.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if (DebugFlags.enabled)
                    StringUtils.logTagged("Downloading file: ", url, "Nxt");
                if (DebugFlags.enabled)
                    StringUtils.logTagged("  contentDisposition: ", contentDisposition, "Nxt");

                String filename = url.substring(url.lastIndexOf("/") + 1);

                if (contentDisposition != null && contentDisposition.indexOf("=") != -1) {
                    if (!filename.contains(".")) {
                        filename = contentDisposition.split("=")[1];
                    }
                    filename = filename.replace("\"", "");
                }

                // Only http and https downloads are queued; other schemes, including a null
                // scheme, are silently ignored.
                String scheme = Uri.parse(url).getScheme();
                if (!"http".equals(scheme) && !"https".equals(scheme))
                    return;
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!
                // The file goes to the public Downloads directory, and a notification appears when
                // DownloadManager completes it.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

                DownloadManager dm = (DownloadManager) script.getSystemService(Context.DOWNLOAD_SERVICE);
                dm.enqueue(request);
            }});

        // The detector built here is consulted in onTouchEvent only while padScroll is true.
        gestureHelper = new GestureHolder(context, new GestureListener());
    }

    /**
     * onDown returns false, so the detector claims an event only when onScroll or onFling returns
     * true, which happens only while ChromeClient.gestureScroll is set.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) { return false; }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if(ChromeClient.gestureScroll) {
                try {
                    // The start point is passed as fractions of the view size, with a fixed
                    // vertical step of 0.15. distanceY is previous minus current, so a finger
                    // moving down gives a negative value and +0.15; the speed of the gesture is
                    // ignored.
                    AndroidUtils.simulateScroll(WebViewIF.this, e1.getX() / WebViewIF.this.getWidth(), e1.getY() / WebViewIF.this.getHeight(), 0.0F, distanceY < 0.0F ? 0.15F : -0.15F, 1, false);
                } catch(Exception ex) { }
                return true;
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if(DebugFlags.enabled)
                Log.d("Nxt","onFling: velocityY:"+velocityY+" y1:"+e1.getY()+" y2:"+e2.getY());

            if(ChromeClient.gestureScroll) {
                // The posted Runnable runs after onFling returns, so it uses coordinates and sizes
                // copied now rather than the events.
                final float startX =e1.getX(), startY=e1.getY();
                float y2 = e2.getY();
                final float width = WebViewIF.this.getWidth(), height = WebViewIF.this.getHeight();

                // delta is the finger's total vertical travel; a downward fling (delta > 0)
                // scrolls with +0.15, matching the sign onScroll uses.
                final float delta = y2 - startY;
                post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AndroidUtils.simulateScroll(WebViewIF.this, startX / width, startY / height, 0.0F, delta > 0.0F ? 0.15F : -0.15F, 35, true);
                        } catch (Exception ignored) {
                        }
                    }
                });
                return true;
            }

            return false;
        }
    }

    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        // A disabled or hidden view reports the touch as unhandled, so neither the script nor
        // WebView sees it.
        if(!touchEnabled || getVisibility() == View.INVISIBLE || getVisibility() == View.GONE)
            return false;
        // getAction keeps pointer-index bits, so second-finger down and up events, like cancel,
        // match no case. msg stays empty and they are not reported.
        if(gameView || touchTarget != null) {
            String msg = "";
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    msg = "Down";
                    break;
                case MotionEvent.ACTION_UP:
                    msg = "Up";
                    break;
                case MotionEvent.ACTION_MOVE:
                    msg = "Move";
                    break;
            }

            //pointer positions relative to view size
            float pointer0X = ByteCodec.getPointerX(event, 0) / this.getWidth(), pointer1X = ByteCodec.getPointerX(event, 1) / this.getWidth(), pointer2X = ByteCodec.getPointerX(event, 2) / this.getWidth();
            float pointer0Y = ByteCodec.getPointerY(event, 0) / this.getHeight(), pointer1Y = ByteCodec.getPointerY(event, 1) / this.getHeight(), pointer2Y = ByteCodec.getPointerY(event, 2) / this.getHeight();
            int pointerCount = ByteCodec.getPointerCount(event);
            if(msg.length() > 0) {
                if(touchTarget != null) {
                    // The script receives an object with its source view, the action name, the
                    // pointer count, X and Y for the first pointer, and x and y arrays for three
                    // pointers.
                    script.callObject(viewId,touchTarget,"{source:_map[\\\""+viewId+"\\\"],action:\\\""+msg+"\\\",count:"+pointerCount+",X:"+pointer0X+",Y:"+pointer0Y+",x:["+pointer0X+","+pointer1X+","+pointer2X+"],y:["+pointer0Y+","+pointer1Y+","+pointer2Y+"]}",0);
                }
                try {
                    // Touches reach gfx._HandleTouch only after the page finished. The arrays hold
                    // as many pointers as are down, capped at three, and a count of 0 sends empty
                    // arrays.
                    if (gameView && pageFinished) {
                        String touchLines = "[],[]";
                        if(pointerCount == 1)
                            touchLines = "["+pointer0X+"],["+pointer0Y+"]";
                        else if(pointerCount == 2)
                            touchLines = "["+pointer0X+","+pointer1X+"],["+pointer0Y+","+pointer1Y+"]";
                        else if(pointerCount >= 3)
                            touchLines = "["+pointer0X+","+pointer1X+","+pointer2X+"],["+pointer0Y+","+pointer1Y+","+pointer2Y+"]";
                        evaluateScript("gfx._HandleTouch('"+msg+"',"+touchLines+")",null);
                    }
                } catch (Exception ex) { }
            }
        }

        if(event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER && event.getButtonState() == 0 && event.getActionMasked() != MotionEvent.ACTION_DOWN && event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            event.getActionMasked();
        }

        // The cast assumes the helper's delegate is a GestureDelegateImpl. When its detector
        // consumes the event, WebView's own scrolling is skipped.
        if(padScroll && ((GestureHolder.GestureDelegateImpl) gestureHelper.gestureDelegate).detector.onTouchEvent(event))
            return true;
        return super.onTouchEvent(event);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // With noactionbar, both overloads return a NoActionMode, so text selection shows no
        // system action bar.
        if(noActionBar)
            return new NoActionMode(this);
        else
            return super.startActionMode(callback);
    }
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        if(noActionBar)
            return new NoActionMode(this);
        else
            return super.startActionMode(callback,type);
    }

    public void setAuth(String username, String password) {
        // Read by onReceivedHttpAuthRequest on the next challenge; it doesn't reload a page that
        // was already refused.
        authUser = username;
        authPassword = password;
    }

    //passes page supplied text to script callbacks as a base64 decoded string argument
    private static String jsText(String text) {
        // String.valueOf makes a null argument into the text "null". For example, "hi" becomes
        // atob(\"aGk=\"), with escaped quotes for embedding in the callback call string.
        String encoded = Base64.encodeToString(String.valueOf(text).getBytes(), Base64.NO_WRAP);
        return "atob(\\\"" + encoded + "\\\")";
    }
    public void zoom(float zoomlevel) {
        zoomBy(zoomlevel);
    }

    public void simulateKey(String key, String meta, int interval) throws InterruptedException {
        if(DebugFlags.enabled)
            StringUtils.logTagged("SimKey: keyName=", key, "Nxt" );
        int controlKey = 0;
        // Only one meta state is sent, the last name that matches in this order: "CTRL_ON,ALT_ON"
        // sends ALT_ON alone. A null meta throws NullPointerException.
        meta = meta.toUpperCase(Locale.ROOT);
        //the last matching meta name wins
        if(meta.contains("SHIFT_ON"))
            controlKey = KeyEvent.META_SHIFT_ON;
        if(meta.contains("SHIFT_LEFT_ON"))
            controlKey = KeyEvent.META_SHIFT_LEFT_ON;
        if(meta.contains("SHIFT_RIGHT_ON"))
            controlKey = KeyEvent.META_SHIFT_RIGHT_ON;
        if(meta.contains("CTRL_ON"))
            controlKey = KeyEvent.META_CTRL_ON;
        if(meta.contains("CTRL_LEFT_ON"))
            controlKey = KeyEvent.META_CTRL_LEFT_ON;
        if(meta.contains("CTRL_RIGHT_ON"))
            controlKey = KeyEvent.META_CTRL_RIGHT_ON;
        if(meta.contains("ALT_ON"))
            controlKey = KeyEvent.META_ALT_ON;
        if(meta.contains("ALT_LEFT_ON"))
            controlKey = KeyEvent.META_ALT_LEFT_ON;
        if(meta.contains("ALT_RIGHT_ON"))
            controlKey = KeyEvent.META_ALT_RIGHT_ON;
        if(meta.contains("FUNCTION_ON"))
            controlKey = KeyEvent.META_FUNCTION_ON;
        if(meta.contains("CAPS_LOCK_ON"))
            controlKey = KeyEvent.META_CAPS_LOCK_ON;
        if(meta.contains("NUM_LOCK_ON"))
            controlKey = KeyEvent.META_NUM_LOCK_ON;
        if(meta.contains("SCROLL_LOCK_ON"))
            controlKey = KeyEvent.META_SCROLL_LOCK_ON;
        if(meta.contains("SYM_ON"))
            controlKey = KeyEvent.META_SYM_ON;
        // Example: key "enter" becomes "KEYCODE_ENTER". An unknown name maps to code 0, which
        // dispatchKeyEvent swallows if the event reaches it.
        key = StringUtils.newBuilder("KEYCODE_").append(key.toUpperCase(Locale.ROOT)).toString();
        // A negative interval becomes 100 ms. The calling thread sleeps between key down and key
        // up.
        if(interval < 0) interval = 100;
        int keyCode = KeyEvent.keyCodeFromString(key);

        // With basic input, the keys go through the connection the keyboard is using. Otherwise a
        // new full-editor BaseInputConnection on this view sends them; both events carry zero
        // timestamps.
        if(basicInput && inputConnection != null) {
            inputConnection.sendKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, keyCode, 0, controlKey));
            Thread.sleep(interval);
            inputConnection.sendKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_UP, keyCode, 0, controlKey));
        } else {
            BaseInputConnection dummyConnection = new BaseInputConnection(this, true);
            dummyConnection.sendKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, keyCode, 0, controlKey));
            Thread.sleep(interval);
            dummyConnection.sendKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_UP, keyCode, 0, controlKey));
        }
    }

    public void stop() {stopLoading();}
    @Override
    public void SetId(String idName) {viewId = idName;}

    public void navigateBack() {
        // Both flags are reset so the previous page's state doesn't suppress progress reports or
        // enable gfx touches on the page being returned to.
        pageFinished = false;
        progressDone = false;
        goBack();
    }

    public boolean hasBackHistory() {
        return canGoBack();
    }
    public boolean hasForwardHistory() {
        return canGoForward();
    }

    public void saveScreenshot(String filename) throws IOException {
        if(DebugFlags.enabled)
            StringUtils.logTagged("Saving jpeg: ", filename, "Nxt");
        // The bitmap matches the view's current size; a zero width or height makes createBitmap
        // throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(this.getWidth() , this.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        this.draw(c);

        // The filename is used as given, without main-directory mapping. JPEG quality is 95.
        FileOutputStream stream = new FileOutputStream(filename);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
        stream.close();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(DebugFlags.enabled)
            Log.d("Nxt",StringUtils.newBuilder("dispatchKeyEvent: getKeyCode=").append(event.getKeyCode()).toString());
        if(DebugFlags.enabled)
            Log.d("Nxt",StringUtils.newBuilder("dispatchKeyEvent: getUnicodeChar=").append((char)event.getUnicodeChar()).toString());
        // In vim translation mode, DPAD_CENTER is replaced by an ENTER event with the same action,
        // and the original event is dropped.
        if(ChromeClient.translateVimKeys) {
            if(DebugFlags.enabled)
                Log.d("Nxt", "translating Vim key");
            //dpad center is sent as enter
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)
                return super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_ENTER));
        }
        // Code 0 (unknown) is reported as handled and never reaches WebView.
        if(event.getKeyCode() == 0)
            return true;
        boolean isHandled = super.dispatchKeyEvent(event);
        if(event.getAction() == KeyEvent.ACTION_UP) {
            event.getKeyCode();
        }

        return isHandled;
    }

    public void resetHistory() {
        clearHistory();
    }

    public void forward() {
        pageFinished = false;
        progressDone = false;
        goForward();
    }
    public String pageTitle() { return getTitle(); }
    public String pageUrl() { return getUrl(); }

    public void loadHtml(String html, String url, String options) {
        options = options.toLowerCase(Locale.ROOT);
        url = AndroidUtils.mapPath(url, IOIOScript.mainDir);
        if(url.indexOf("file:") == -1 && url.indexOf("http:") == -1 && url.indexOf("https:") == -1)
            url = StringUtils.concat("file://",url);
        pageFinished = false;
        progressDone = false;
        this.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
    }

    public void loadFile(String path, String options) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        options = options.toLowerCase(Locale.ROOT);
        String home = IOIOScript.mainDir;
        // Decryption needs the "decrypt" option plus appCommandMode or premium; without both, the
        // path loads as a plain URL below.
        if(options.contains("decrypt") && (ChromeClient.appCommandMode || ChromeClient.premium)) {

            String rawUrl = path;
            rawUrl = rawUrl.replace("file://", "");
            // The encrypted file is read as text that holds base64 data.
            String content = AndroidUtils.readFileText(context.getAssets(), rawUrl, null, home);
            "".toLowerCase();
            String filename = ScriptController.instance.encodeFileName(rawUrl);
            if(DebugFlags.enabled)
                Log.d("Nxt","Decrypting...");
            //key is the MD5 of the encoded file name
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The 16-byte MD5 digest of the encoded name becomes an AES-128 key, so the file name
            // used to encrypt must produce the same encoded name.
            md.update(filename.getBytes());
            byte[] bytes = md.digest();

            SecretKeySpec skey = new SecretKeySpec(bytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skey);
            // The base64 text is decoded and decrypted with PKCS5 padding; a wrong key or corrupt
            // data throws BadPaddingException to the caller.
            content = new String(cipher.doFinal(Base64.decode(content,0)));

            // Decrypted HTML loads straight away with empty url and options, unlike the plain path
            // below, which posts its load.
            this.loadHtml(content,"","");
            return;
        }
        String url = AndroidUtils.mapPath(path,home);
        if(url.indexOf("file:") == -1 && url.indexOf("http:") == -1 && url.indexOf("https:") == -1)
            url = StringUtils.concat("file://",url);
        // The flags are reset now, before the posted load runs, so callbacks from the old page
        // can't mark the new one finished early.
        pageFinished = false;
        progressDone = false;
        final WebViewIF view = this;
        final String target = url;
        // loadUrl is posted so it runs on the view's UI thread whatever thread called loadFile.
        this.post(new Runnable() {
            @Override
            public void run() {
                view.loadUrl(target);
            }
        });
     }

    public void printPage() throws IllegalAccessException, NoSuchFieldException, ClassNotFoundException, NoSuchMethodException, InstantiationException, InvocationTargetException {
        // The print API is reached by reflection: PRINT_SERVICE gives the manager, the view's
        // no-argument createPrintDocumentAdapter gives the adapter, and default PrintAttributes
        // are built. Any missing member surfaces as one of the declared exceptions.
        String printService = (String) Context.class.getDeclaredField("PRINT_SERVICE").get(null);
        Object printManager = script.getSystemService(printService);
        Class<?> adapterClass = Class.forName("android.print.PrintDocumentAdapter");
        Object adapter = this.getClass().getMethod("createPrintDocumentAdapter").invoke(this);
        Class<?> printAttrClass = Class.forName("android.print.PrintAttributes$Builder");
        Constructor<?> printAttrClassConstructor = printAttrClass.getConstructor();
        Object printAttrObject = printAttrClassConstructor.newInstance();
        Method buildMethod = printAttrObject.getClass().getMethod("build");
        Object printAttr = buildMethod.invoke(printAttrObject);
        // The print method is looked up with the runtime class of the built attributes, and the
        // job is submitted under a fixed name.
        Method printMethod = printManager.getClass().getMethod("print", String.class, adapterClass, printAttr.getClass());
        printMethod.invoke(printManager, "My Document", adapter, printAttr);
    }

    public void reloadClean() {
        // Resets the load flags and clears history, form data and disk cache before reloading the
        // current URL.
        pageFinished = false;
        progressDone = false;
        clearHistory();
        clearFormData();
        clearCache(true);
        this.reload();
    }

    public void setBlockedUrls(String delimitedStr) {
        // The -1 limit keeps empty parts, and an empty string is contained in every URL. So
        // "ads.com," or "" blocks every request.
        blockedUrls = delimitedStr.split(",",-1);
    }
    public void setErrorPage(String url) { //allows user to make error page and specify url
        // The path is resolved against the main directory when onReceivedError loads it.
        errorPage = url;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // With usebasicinput, the keyboard gets a plain BaseInputConnection that isn't a full
        // editor, and the connection is stored either way for simulateKey.
        inputConnection = basicInput ? new BaseInputConnection(this, false) : super.onCreateInputConnection(outAttrs);
        return inputConnection;
    }

    public void setUnused(String uselessString) { }
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return super.onGenericMotionEvent(event); }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event); }

    public void setConsoleCallback(String functionStr) {
        consoleCallback = functionStr;
    }
    public void setErrorCallback(String functionStr) {
        errorCallback = functionStr;
    }

    public void setProgressCallback(String functionStr) {
        // The name is stored on the chrome handler, which is where onProgressChanged reads it.
        chromeHandler.progressCallback = functionStr;
    }
    public void setRequestCallback(String functionStr) {
        requestCallback = functionStr;
    }
    public void setTouchTarget(String pTouchTarget) {
        touchTarget = pTouchTarget;
    }

    public void setUrlCallback(String callbackName) {
        urlCallback = callbackName;
    }

    public void setUrlReplace(String partialUrl, String targetUrl) {
        urlFrom = partialUrl;
        urlTo = targetUrl;
    }

    public void setTextZoom(float textZoom) {
        // Converts a factor to WebView's percent text zoom, truncating: 1.25 gives 125, 1.005
        // gives 100.
        settings.setTextZoom((int) (textZoom*100.0F));
    }

    public void setPadScroll(String options) {
        // Any options string containing "padscroll" turns it on; everything else turns it off.
        padScroll = options.toLowerCase(Locale.ROOT).contains("padscroll");
    }

    public void setUserAgent(String userAgent) {
        // Replaces the whole agent string, including the one set by gameview.
        settings.setUserAgentString(userAgent);
    }

    //"sync" blocks until the result is stored in syncResult, otherwise the result goes to the named callback
    public String evaluateScript(String javaScript, final String callbackName) throws InterruptedException {
        // In sync mode, JsEvaluator is posted to the UI thread and the caller blocks on the latch.
        // This mode must therefore be called off the UI thread, or the posted evaluator can never
        // run.
        if ("sync".equals(callbackName)) {
            syncResult = null;
            CountDownLatch latch = new CountDownLatch(1);
            post(new JsEvaluator(this,javaScript,latch));
            latch.await();
            return syncResult;
        }
        // evaluateJavascript returns a JSON-encoded value: a string result "abc" arrives as
        // "\"abc\"", and its quotes are escaped before being passed to the callback. A null
        // callback name discards the result.
        if (script.evaluateJavascriptMethod != null) {
            this.evaluateJavascript(javaScript, new ValueCallback() {
                @Override
                public void onReceiveValue(Object result1) {
                    String result = (String)result1;
                    if (callbackName != null) {
                        String replacedWithEscaped = result.replace("\"", "\\\"");
                        script.callObject(viewId,callbackName,replacedWithEscaped,0);
                    }
                }});
        } else {
            // Without evaluateJavascript, the script runs through a javascript: URL; no result
            // comes back, so callbackName is ignored.
            post(new Runnable() {
                @Override
                public void run() {
                    loadUrl(StringUtils.concat("javascript:", javaScript));
                }});
        }
        // Asynchronous calls always return an empty string; results arrive only through the
        // callback.
        return "";
    }
}
