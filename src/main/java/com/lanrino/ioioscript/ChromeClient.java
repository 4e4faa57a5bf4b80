package com.lanrino.ioioscript;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.eclipsesource.v8.V8;
import com.lanrino.droidscript.ScriptService;
import java.util.HashMap;
import java.util.Locale;
import unnamed.AndroidUtils;
import unnamed.ScriptController;
import unnamed.ThemeConfig;
import unnamed.ViewTransition;
import unnamed.WebBridge;
import unnamed.WebViewHolder;

/**
 * Chrome client for the script web view. Its statics hold app-wide state and the id-to-object
 * registry shared by every instance. dispatchViewCommand routes layout commands to the native
 * layout registered under an id.
 */
public class ChromeClient extends WebChromeClient {

    ///////////////////////////////////////////////////////////////////////////////////////
    //                                     Members                                       //
    ///////////////////////////////////////////////////////////////////////////////////////

    public static boolean appStarted;

    //this device name during remote connect (if connected).
    public static String deviceName = "device";

    public static boolean isApk;
    public static boolean isPremium;
    public static boolean isPlugin;
    public static boolean isEngine;
    public static boolean noDom;
    public static boolean useV8;
    public static boolean inIde;
    public static boolean isRemote;
    public static boolean isWebIde;
    public static boolean isDesktop;
    public static boolean isChromebook;

    public static float appVersion;

    public static boolean hasPermissions;
    public static boolean isPaused;
    public static boolean isTablet;

    public static ThemeConfig darkTheme = new ThemeConfig("Dark");

    public static ChromeClient instance = null;
    public static String lastMessage = null;

    public static boolean debugMode = false;
    public static Context appContext = null;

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
    public static String fallbackPort = "This APK has been modified!\n\nPlease download an official version from a trusted source.";

    public String scriptName;
    public String scriptPath;
    public String scriptFolder;
    public ScriptController controller;
    public V8 v8;
    public String engineScript;
    public ScriptThread scriptThread;

    public IOIOScript ioioScript = null;

    //ref to script runner service.
    public ScriptService scriptService = null;

    public Context context = null;
    public WebView webView = null;
    public WebView auxWebView = null;
    public boolean isLoaded = false;
    public String broadcastAction = "Broadcast";
    public String broadcastCallback = null;
    public String broadcastData = null;
    public BroadcastReceiver broadcastReceiver = null;
    public boolean receiverRegistered = false;
    public WebBridge bridge = null;
    public boolean v8Ready = false;
    public int counter = 0;
    public Handler handler = new Handler();
    /**
     * Volatile so that a write from one thread is seen by others without locking.
     */
    public volatile boolean isRunning = false;
    public volatile boolean isStopping = false;
    public volatile boolean isFinished = false;

    static {
        new HashMap<>();
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //                                  Dispatch Function(s)                             //
    ///////////////////////////////////////////////////////////////////////////////////////

    public String dispatchViewCommand( String obId, String cmd, String[] sArgs )
        {
        // Routes one layout command. The target id must be in deviceMap, or h.data throws a
        // NullPointerException. Every handled command returns null except GetChildOrder, and
        // unknown commands also return null.
        WebViewHolder h = deviceMap.get( obId );
        Object v = h.data;

        // These are exact class matches, so a subclass of one of these layouts counts as neither
        // and is treated as linear.
        boolean is_frame = (v.getClass() == FrameLayoutIF.class);
        boolean is_card = (v.getClass() == CardLayoutIF.class);
        boolean is_layout = (v.getClass() == AbsoluteLayoutIF.class); //--Linear, RelativeLayout.
        // Maps the layout class to a one-letter tag: frame "F", card "C", absolute "R", and
        // anything else "L". Every "L" branch casts to LinearLayoutIF, so an unlisted class fails
        // there with a ClassCastException.
        String sType = (is_frame ? "F" : (is_card ? "C" : (is_layout ? "R" : "L")));

        // Command names are matched from offset 4, so the first four characters of cmd are a
        // prefix that is skipped. The Set* commands take their value from sArgs[1].
        if( cmd.startsWith( "SetTouchable", 4 ) )
            {
            // The == comparisons below compare references. They work only because sType is always
            // assigned one of the four string literals, which Java interns.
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
            // SetOnTouchUp, SetOnTouchMove and SetOnTouchDown must be tested before SetOnTouch.
            // Each of them also starts with "SetOnTouch" and would otherwise be caught by that
            // branch.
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
            // Any value containing "vertical", in any case, gives vertical. Everything else,
            // including an empty string, gives horizontal.
            if( sType == "L" )
                ((LinearLayoutIF) v).setOrientation( sArgs[1].toLowerCase(Locale.ROOT).indexOf("vertical") > -1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL );
            }
        else if( cmd.startsWith( "SetGravity", 4 ) )
            {
            if( sType == "L" )
                {
                LinearLayout linear = (LinearLayoutIF) v;
                String gStr = sArgs[1].toLowerCase(Locale.ROOT);
                // Horizontal gravity defaults to centre. "left" wins over "right" if both appear.
                int hGrav = Gravity.CENTER_HORIZONTAL;
                if( gStr.indexOf("left") > -1 ) hGrav = Gravity.LEFT;
                else if( gStr.indexOf("right") > -1 ) hGrav = Gravity.RIGHT;
                linear.setHorizontalGravity( hGrav );
                // Vertical gravity defaults to top. "bottom" wins over "vcenter", and a bare
                // "center" does not change it. For example "Left,VCenter" gives LEFT and
                // CENTER_VERTICAL.
                int vGrav = Gravity.TOP;
                if( gStr.indexOf("bottom") > -1 ) vGrav = Gravity.BOTTOM;
                else if( gStr.indexOf("vcenter") > -1 ) vGrav = Gravity.CENTER_VERTICAL;
                linear.setVerticalGravity( vGrav );
                }
            }
        else if( cmd.startsWith( "AddChild", 4 ) )
            {
            String id = sArgs[1];
            // sArgs[1] is the child's registry id. sArgs[2] is the insert index, which falls back
            // to -1.
            int index = parseRoundedIntOrDefault(sArgs[2], -1 );
            // Only linear layouts apply child defaults after adding. These are the margins and
            // text size stored by SetChildMargins and SetChildTextSize. The child id must be
            // registered, or child.data throws.
            if( sType == "L" )
                {
                LinearLayoutIF llif = (LinearLayoutIF) v;
                WebViewHolder child = deviceMap.get(id);
                IOIOScript.addReleasableView(llif, h, child, index);
                View addedView = (View) child.data;
                // A null childMargins means SetChildMargins was cleared or never called, so no
                // margins are applied.
                if (llif.childMargins != null)
                    {
                    llif.script.setMarginValues(addedView, llif.childMargins[0], llif.childMargins[1], llif.childMargins[2], llif.childMargins[3], llif.childMarginUnit);
                    }
                // A childTextSize of 0 means no default text size. Each widget type takes the size
                // through its own setter. Spinners store it and refresh their adapter so the rows
                // already shown are redrawn.
                if( llif.childTextSize > 0f )
                    {
                    if( addedView instanceof TextViewIF ) {
                        TextViewIF tvif = (TextViewIF) addedView;
                        tvif.applyScale( llif.childTextSize, llif.childTextUnit );
                    } else if( addedView instanceof ButtonIF ) {
                        ButtonIF bif = (ButtonIF) addedView;
                        bif.setTextSize( llif.childTextSize, llif.childTextUnit );
                    } else if( addedView instanceof CheckBoxIF ) {
                        CheckBoxIF cbif = (CheckBoxIF) addedView;
                        cbif.script.setTextSizeWithUnit( cbif, llif.childTextSize, llif.childTextUnit );
                    } else if( addedView instanceof SpinnerIF ) {
                        SpinnerIF sif = (SpinnerIF) addedView;
                        sif.textSize = llif.childTextSize;
                        sif.textUnit = llif.childTextUnit;
                        if( sif.adapter != null )
                            sif.adapter.notifyDataSetChanged();
                    } else if( addedView instanceof EditTextIF ) {
                        EditTextIF eif = (EditTextIF) addedView;
                        eif.script.setTextSizeWithUnit( eif, llif.childTextSize, llif.childTextUnit );
                    } else if( addedView instanceof ListIF ) {
                        ListIF lif = (ListIF) addedView;
                        lif.setTextSize( llif.childTextSize, llif.childTextUnit );
                    } else if( addedView instanceof ToggleButtonIF ) {
                        ToggleButtonIF tbif = (ToggleButtonIF) addedView;
                        tbif.script.setTextSizeWithUnit( tbif, llif.childTextSize, llif.childTextUnit );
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
                // The child id is read from cmd itself, not from sArgs. The 4-character prefix
                // plus "RemoveChild" (11 characters) ends at offset 15, and one separator
                // character puts the id at offset 16. The false flag is the only difference from
                // DestroyChild.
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
                // "DestroyChild" is 12 characters. 4 + 12 + 1 separator puts the id at offset 17.
                // The true flag is the only difference from RemoveChild.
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
            // "ChildToFront" is also 12 characters, so the id starts at offset 17, as for
            // DestroyChild. The layout and redraw requests follow the reorder so the new z-order
            // shows at once.
            if (sType == "L")
                {
                LinearLayoutIF llif = (LinearLayoutIF) v;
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
            // Returns the child's index as text. It stays "-1" when the view is not a child of
            // this layout.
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
            // Linear layouts animate themselves. The other three create their ViewTransition
            // lazily on first use and reuse it for later animations. sArgs[1] is passed first,
            // then the callback name and the rounded duration.
            if( sType == "L" )
                {
                LinearLayoutIF llif = ((LinearLayoutIF) v);
                llif.animate( sArgs[1], toNullIfNullString( sArgs[2] ), parseRoundedInt( sArgs[3] ) );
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
                // The card layout passes its activity here, where the frame and absolute layouts
                // pass their context.
                clif.transition.animate( clif.activity, clif, sArgs[1], toNullIfNullString( sArgs[2] ), parseRoundedInt( sArgs[3] ) );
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
            // The radius arrives in dp and is converted to pixels. An unparsable value gives 0.
            // Only linear and card layouts act on this.
            if (sType == "L") {
                LinearLayoutIF llif = (LinearLayoutIF) v;
                llif.cornerRadius = AndroidUtils.dpToPx(parseFloatOrDefault(sArgs[1], 0), llif.context);
            } else if (sType == "C") {
                CardLayoutIF clif = (CardLayoutIF) v;
                clif.setRadius( AndroidUtils.dpToPx(parseFloatOrDefault(sArgs[1], 0), clif.context) );
            }
        }
        else if (cmd.startsWith("SetElevation", 4)) {
            // Elevation is converted from dp to pixels and applies to card layouts only.
            if (sType == "C") {
                CardLayoutIF clif = (CardLayoutIF) v;
                clif.setCardElevation( AndroidUtils.dpToPx(parseFloatOrDefault(sArgs[1], 0), clif.context) );
            }
        }
        else if (cmd.startsWith("SetBackColor", 4)) {
            // Color.parseColor throws IllegalArgumentException for text it cannot parse. Cards
            // take the color through the card API, and all other layouts through the plain view
            // background.
            if (sType == "C")  {
                CardLayoutIF clif = (CardLayoutIF) v;
                clif.setCardBackgroundColor( Color.parseColor(sArgs[1]) );
            } else {
                View lif = (View)v;
                int color = Color.parseColor(sArgs[1]);
                IOIOScript script = IOIOScript.firstInstance;
                lif.setBackgroundColor( color );
            }
        }
        else if( cmd.startsWith( "SetChildMargins", 4 ) )
            {
            // Applies only to linear layouts. Any other layout type fails this cast.
            LinearLayoutIF llif = (LinearLayoutIF) v;
            // A null or "null" first argument clears the defaults. Otherwise four margins and a
            // unit are stored. Each unparsable margin becomes 0, and the unit defaults to "".
            if( toNullIfNullString( sArgs[1] ) == null )
                {
                llif.childMargins = null;
                llif.childMarginUnit = "";
                }
            else
                {
                // The four values are passed to setMarginValues in this same order when a child is
                // added.
                llif.childMargins = new float[]{parseFloatOrDefault( sArgs[1], 0 ), parseFloatOrDefault( sArgs[2], 0 ), parseFloatOrDefault( sArgs[3], 0 ), parseFloatOrDefault( sArgs[4], 0 )};
                llif.childMarginUnit = stringOrDefault( sArgs[5], "" );
                }
            }
        else if( cmd.startsWith( "SetChildTextSize", 4 ) )
            {
            // Applies only to linear layouts. A null or "null" size resets childTextSize to 0,
            // which turns the default off in AddChild.
            LinearLayoutIF llif = (LinearLayoutIF) v;
            if( toNullIfNullString( sArgs[1] ) == null )
                {
                llif.childTextSize = 0;
                llif.childTextUnit = "";
                }
            else
                {
                llif.childTextSize = parseFloatOrDefault( sArgs[1], 0 );
                llif.childTextUnit = stringOrDefault( sArgs[2], "" );
                }
            }
        else
            return null;

        return null;
    }

}
