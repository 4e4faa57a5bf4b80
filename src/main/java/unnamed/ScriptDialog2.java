/*
 * Wraps an Android Dialog for the script runtime: the constructor turns a lowercased option string
 * into window features, flags and a background from ThemeConfig, and installs cancel and back-key
 * listeners that report through eventSink under dialogId. Callers add views into the container
 * FrameLayout, may set position or size, then call show(), which lays out the container, styles
 * the platform title from settings and sets ready. Options are matched as substrings anywhere in
 * the string. The shared script.blockTouch flag is raised by the modal and kiosk options and
 * lowered by dismiss, hide, back cancellation and the cancel listener.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrino.ioioscript.ChromeClient;
import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;
import com.lanrino.ioioscript.IOIOScript;
import com.tma.app1tma.R;

import java.util.Locale;

public class ScriptDialog2 implements IBase {
	public Dialog dialog;
	public IEvent eventSink;
	public Context context;
	public FrameLayout container;
	public boolean ready = false;
	public boolean sizeSet = false;
	public String dialogId;
	public boolean cancelOnBack = true;
	public boolean noCancel = false;
	public String cancelEvent;
	public String keyEvent;
	public String options;
	public int titleHeight = 0;
	public ThemeConfig settings;
	public IOIOScript script;

	public ScriptDialog2(final Context context, final IEvent eventSink, final String title, final String options, ThemeConfig settings)
			throws Exception {
		this.eventSink = eventSink;
		this.context = context;
		// The context must be the IOIOScript activity, because blockTouch lives there; any other
		// Context throws ClassCastException.
		this.script = (IOIOScript) context;
        // Lowercased once with Locale.ROOT so every later option test ignores case and the device
        // locale; a null options string throws here.
        this.options = options.toLowerCase(Locale.ROOT);
		this.settings = settings;
		dialog = new Dialog(context, R.style.Dialog);
		// setCancelable(false) stops the framework's own cancelling, and noCancel also disables
		// the back-key cancel in the key listener below.
		if (this.options.indexOf("nocancel") > -1) {
			dialog.setCancelable(false);
			noCancel = true;
		}
        boolean notitle = this.options.contains("notitle");
        // requestWindowFeature has to run before setContentView, so this precedes the layout
        // inflation below; an empty or null title also drops the title bar.
        if (notitle  || title == null || title.length()==0)
          dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(this.options.contains("autocancel"))
            dialog.setCanceledOnTouchOutside(true);
        // Clearing FLAG_NOT_TOUCH_MODAL keeps touches outside the dialog from passing to windows
        // behind it.
        if(this.options.contains("touchmodal")){
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        }
        if(this.options.contains("notouch"))
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        if(this.options.contains("nofocus")) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        // FLAG_WATCH_OUTSIDE_TOUCH makes the window receive an ACTION_OUTSIDE event for touches
        // outside it.
        if(this.options.contains("touchoutside"))
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        // Without the overlay permission on API 23 and later, the window type is left unchanged
        // and the dialog stays an ordinary application window.
        if(this.options.contains("system")) {
            // A window type, not a flag: APPLICATION_OVERLAY from API 26; both need the overlay permission.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || android.provider.Settings.canDrawOverlays(context))
                dialog.getWindow().setType(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }

        if(this.options.contains("secure"))
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if(this.options.contains("showlocked"))
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if(this.options.contains("wakescreen"))
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        if(this.options.contains("screenon"))
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(this.options.contains("fullscreen"))
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if(this.options.contains("overkeys"))
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        if(this.options.contains("nokeys"))
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// blockTouch is shared through the IOIOScript activity and stays set until dismiss, hide
		// or a cancel clears it.
		if(this.options.contains("modal")) {
			script.blockTouch = true;
		}

        // Kiosk makes the window unfocusable and also raises the shared blockTouch flag, like
        // modal.
        if(this.options.contains("kiosk")) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            script.blockTouch = true;
        }
        // Runs after all requestWindowFeature calls; container is the FrameLayout from this layout
        // that addContent fills.
        dialog.setContentView(R.layout.dialog);
		container = (FrameLayout) dialog.findViewById(R.id.dialog);
		dialog.setTitle(title);

        if(this.options.contains("system")) {
            if(DebugFlags.enabled)Log.d("Nxt","Setting system ontouch listner");
            // Returning true consumes every touch that reaches the container itself, so it does
            // not propagate further.
            container.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(DebugFlags.enabled)Log.d("Nxt","touch");
                    return true;
                }
            });
        }

  boolean useTheme = settings.useDefaults;
		// When the theme defaults are off, the dimmed backdrop is removed even without nodim.
		if (this.options.contains("nodim") || !useTheme) {
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}

        // Background choice goes in this order: a non-null backgroundImage is loaded as an image, then
        // dialogColor above -1, then 0xFF303030. With "old", that fallback color has square
        // corners.
        if(settings.backgroundImage != null){
            setBackgroundImage(settings.backgroundImage, settings.backgroundOptions);
        }
        else if (settings.dialogColor>-1){
            setBackgroundColor((int)settings.dialogColor, settings.cornerRadius);
        }
        else {
            float roundCorner = this.options.contains("old")?0:settings.cornerRadius;
			setBackgroundColor(0xFF303030, roundCorner);
		}  
		// dismiss() does not trigger this listener, so it covers other cancels such as an outside
		// touch under autocancel and reports "false", while the back-key path below reports its
		// own cancel with "true".
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
                script.blockTouch=false;
                if (cancelEvent != null)
                    eventSink.OnEvent(dialogId, cancelEvent, "false");
            }
		});
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode,
					KeyEvent event) {
				// Only the down event is handled; returning true consumes it so the dialog's own
				// key handling does not get it.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if(DebugFlags.enabled)
                              Log.d("Nxt", "Dlg: KEYCODE_BACK");
                        // keyEvent fires on every back press, even when cancelling is disabled,
                        // and before any cancel event.
                        if (keyEvent != null)
                            eventSink.OnEvent(dialogId, keyEvent, "");
                        // cancelOnBack comes from setCancelOnBack and noCancel from the nocancel
                        // option; either one keeps the dialog open.
                        if (cancelOnBack && !noCancel) {
                            dialog.dismiss();
                            script.blockTouch=false;
                            if (cancelEvent != null)
                                eventSink.OnEvent(dialogId, cancelEvent, "true");
                        }
						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * dialogId is the source id for every event this dialog sends; events raised before SetId
	 * carry null.
	 */
	@Override
	public void SetId(String id) {
		this.dialogId = id;
	}

	public void addContent(ViewGroup view) {
		container.addView(view);
	}

	/**
	 * Looks up the platform title and divider by android:id names; either may be absent in the
	 * current window, in which case that part is skipped. show() passes insets bottom, right, left
	 * and top as hue, saturation, brightness and contrast, and they reach createColorMatrix in the
	 * order brightness, contrast, saturation, hue.
	 */
	public void applyTheme(int hue, int saturation, int brightness, int contrast) {
		ColorMatrix colorMatrix = ColorMatrixUtils.createColorMatrix(brightness, contrast, saturation, hue);
		int resource = context.getResources()
				.getIdentifier("title", "id", "android");
		TextView tv = (TextView) dialog.findViewById(resource);
		if (tv != null) {
            Paint p = tv.getPaint();
            p.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		}
		resource = context.getResources().getIdentifier("titleDivider", "id",
				"android");

		View v = dialog.findViewById(resource);
		if (v != null) {
			// Both gradient stops are the same color, so the divider is one flat color before the
			// matrix filter tints it.
			GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM , new int[] { 0xFF33b5e5, 0xFF33b5e5});
      gd.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
      v.setBackgroundDrawable(gd);

			// Unless revert is given, the divider is flattened to 1 pixel; the cast requires its
			// parent layout to be a LinearLayout.
			if (!this.options.contains("revert")) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
				params.height = 1;
				v.setLayoutParams(params);
			}
		}

	}

	/**
	 * Dismissing sends no cancel event; it only closes the window and clears blockTouch.
	 */
	public void dismiss() {
		dialog.dismiss();
		script.blockTouch=false;
	}

	/**
	 * roundCorner is in dp; any value of -1 or below falls back to
	 * ChromeClient.darkTheme.cornerRadius, for example -1 with a theme radius of 8 gives
	 * dpToPx(8). Both branches build the same rounded drawable and differ only in where the radius
	 * comes from.
	 */
	public void setBackgroundColor(int color, float roundCorner) {
			if (roundCorner>-1) {
				float radiusPx = AndroidUtils.dpToPx(roundCorner, context);
				dialog.getWindow().setBackgroundDrawable(ByteCodec.createRoundedDrawable(color, radiusPx));
			}
			else {
				roundCorner = ChromeClient.darkTheme.cornerRadius;
				float radiusPx = AndroidUtils.dpToPx(roundCorner, context);
				dialog.getWindow().setBackgroundDrawable(ByteCodec.createRoundedDrawable(color, radiusPx));
			}
	}

  /**
   * Repeat anywhere in options, in any case, tiles the bitmap on both axes; the image is loaded
   * relative to IOIOScript.mainDir, and a null options string throws.
   */
  public void setBackgroundImage(String uri, String options) throws Exception {
    BitmapDrawable drawable;
		if (options.toLowerCase(Locale.ROOT).indexOf("repeat") > -1) {
      drawable = AndroidUtils.loadBitmapDrawable(context, uri, IOIOScript.mainDir);
			drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		} else
      drawable = AndroidUtils.loadBitmapDrawable(context, uri, IOIOScript.mainDir);
    dialog.getWindow().setBackgroundDrawable(drawable);
	}

	public void setCancelOnBack(boolean value) {
		cancelOnBack = value;
	}

	public void setCancelEvent(String eventName) {
		cancelEvent = eventName;
	}

	public void setKeyEvent(String eventName) {
		keyEvent = eventName;
	}

	public void setHideEvent(String eventName) {
		
	}

	public void setShowEvent(String eventName) {
		
	}

	/**
	 * Returns the title height as a fraction of IOIOScript.usableHeight, falling back to
	 * settings.titleSize truncated to int while setTitleHeight has not stored a pixel height; for
	 * example 48 over a usable height of 1920 gives 0.025.
	 */
	public float getTitleHeight() {
		if (titleHeight == 0)
			titleHeight = (int) settings.titleSize;
		return (float) titleHeight/IOIOScript.usableHeight;
	}

	/**
	 * Unlike dismiss, the dialog can be shown again, and show() then re-applies layout and title
	 * styling.
	 */
	public void hide() {
		dialog.hide();
		script.blockTouch=false;
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	public void attachGroup(ViewGroup group) {
			IOIOScript.removeViewAndRelease(container, group, true);
		}

	/**
	 * A unit containing px takes the values as pixels; otherwise they are fractions of the usable
	 * screen, so x 0.25 with a usable width of 1080 sets lp.x to 270. Any value of -1 or below
	 * leaves that attribute unchanged.
	 */
	public void setPosition(float x, float y, float width, float height, String unit) {
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		if (unit.toLowerCase(Locale.ROOT).contains("px")) {
			if (x > -1)
				lp.x = (int) x;
			if (y > -1)
				lp.y = (int) y;
			if (width > -1)
				lp.width = (int) width;
			if (height > -1)
				lp.height = (int) height;
		} else {
			if (x > -1)
				lp.x = (int) (IOIOScript.usableWidth * x);
			if (y > -1)
				lp.y = (int) (IOIOScript.usableHeight * y);
			if (width > -1)
				lp.width = (int) (IOIOScript.usableWidth * width);
			if (height > -1)
				lp.height = (int) (IOIOScript.usableHeight * height);
		}
		dialog.getWindow().setAttributes(lp);
		// Gravity is LEFT when x was given and TOP when y was given, so lp.x and lp.y are measured
		// from those edges.
		int flags = 0;
		if (x > -1)
			flags |= Gravity.LEFT;
		if (y > -1)
			flags |= Gravity.TOP;
		dialog.getWindow().setGravity(flags);
		// sizeSet makes show() stretch the container to MATCH_PARENT instead of wrapping its
		// content.
		sizeSet = true;
	}

	/**
	 * Same unit rules as setPosition, but -1 and below pass straight into setLayout, where -1 is
	 * MATCH_PARENT and -2 is WRAP_CONTENT; 0.5 with a usable width of 1080 gives 540 pixels.
	 */
	public void setSize(float width, float height, String unit) {
		if (unit.toLowerCase(Locale.ROOT).indexOf("px") > -1) {
			if (width > -1)
				width = (int) width;
			if (height > -1)
				height = (int) height;
		} else {
			if (width > -1)
				width = (int) (IOIOScript.usableWidth * width);
			if (height > -1)
				height = (int) (IOIOScript.usableHeight * height);
		}
		dialog.getWindow().setLayout((int) width, (int) height);
    // Once show() has run, the container is laid out again so it fills the resized window.
    if (ready)
			DialogStyler.forceLayout(container, ViewGroup.LayoutParams.MATCH_PARENT);
		sizeSet = true;
	}

	public void setTitle(String title, String options) {
		dialog.setTitle(title);
		int resource = context.getResources().getIdentifier("title", "id",
				"android");
		TextView tv = (TextView) dialog.findViewById(resource);
		if (tv != null) {
			// left is tested before right, so an options string naming both gives left alignment;
			// neither centres the title; null options throws.
			String opts = options.toLowerCase(Locale.ROOT);
			if (opts.indexOf("left") > -1)
				tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			else if (opts.indexOf("right") > -1)
				tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			else
				tv.setGravity(Gravity.CENTER);
		}
	}

	public void setTitleColor(int color) {
		int resource = context.getResources().getIdentifier("title", "id",
				"android");
		TextView tv = (TextView) dialog.findViewById(resource);
		if (tv != null)
			tv.setTextColor(color);
	}

	public void setTitleDividerColor(int color) {
		int resource = context.getResources().getIdentifier("titleDivider",
				"id", "android");
		View v = dialog.findViewById(resource);
		if (v != null)
			v.setBackgroundColor(color);
	}

	public void setTitleFont(float width, String unit) {
		DialogStyler.applyTitleStyle(dialog, context, width, unit);
	}
	
	/**
	 * Adds 10dip side margins and stores the resulting pixel height in titleHeight, which
	 * getTitleHeight then uses; the cast needs a LinearLayout parent.
	 */
	public void setTitleHeight(float value, String unit) {
		int resource = context.getResources().getIdentifier("title", "id","android");
		TextView tv = (TextView) dialog.findViewById(resource);
		if (tv != null) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv.getLayoutParams();
			params.setMargins((int) AndroidUtils.toPixels(context, 10, "dip"), 0, (int) AndroidUtils.toPixels(context, 10, "dip"), 0);
			params.height = (int) AndroidUtils.toPixels(context, value, unit);
			tv.setLayoutParams(params);
			titleHeight = params.height;
		}
	}

	public void setTitleTextSize(float value, String unit) {
		int resource = context.getResources().getIdentifier("title", "id","android");
		TextView tv = (TextView) dialog.findViewById(resource);
		if (tv != null) {
			IOIOScript script = (IOIOScript)context;
			// The size conversion is delegated to the activity's setTextSize with the given unit.
			script.setTextSize(tv, value, unit);
		}
	}


	public void show() {
        if(DebugFlags.enabled) Log.d("Nxt", " checking for navbar option 1");
        // With nonavbar the window is added while FLAG_NOT_FOCUSABLE is set and the flag is
        // cleared right after show(), which also drops the same flag set by nofocus or kiosk.
        if(options.contains("nonavbar"))
            dialog.getWindow().setFlags(
                          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        if(DebugFlags.enabled) Log.d("Nxt", " showing dialog");
		dialog.show();
        if(DebugFlags.enabled) Log.d("Nxt", " checking for navbar option 2");
        if(options.contains("nonavbar"))
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        if(DebugFlags.enabled) Log.d("Nxt", " forcing layout");
		// A window sized by setSize or setPosition gets a MATCH_PARENT container; otherwise the
		// dialog wraps its content.
		if (sizeSet)
			DialogStyler.forceLayout(container, ViewGroup.LayoutParams.MATCH_PARENT);
		else
			DialogStyler.forceLayout(container, ViewGroup.LayoutParams.WRAP_CONTENT);
        if(DebugFlags.enabled) Log.d("Nxt", " setting theme");
        if (ChromeClient.darkTheme.insets != null) {
                    applyTheme(ChromeClient.darkTheme.insets.bottom,
                                    ChromeClient.darkTheme.insets.right,
                                ChromeClient.darkTheme.insets.left,
                                    ChromeClient.darkTheme.insets.top);
		}
		// Title styling is redone on every show(); old skips the height, text size and title style
		// but still applies the title and divider colors.
		if (!this.options.contains("notitle")){

            if(!this.options.contains("old")) {
                setTitleHeight(settings.titleSize, settings.titleUnit);
                setTitleTextSize(settings.textSize, settings.textUnit);
            }
            // Colors are used only when above -1, then cast to int for the title text and divider.
            if (settings.borderColor>-1)
                setTitleColor((int)settings.borderColor);
            if (settings.rippleColor>-1)
                setTitleDividerColor((int)settings.rippleColor);

            if(!this.options.contains("old"))
                DialogStyler.applyTitleStyle(dialog, context, settings.dividerWidth, settings.textSizeUnit);
		}

		// From here on setSize re-lays out the container immediately.
		ready = true;
	}
}
