/*
 * Builds a non-cancelable yes/no AlertDialog and reports the pressed button back to the hosting
 * IOIOScript activity. The constructor creates the dialog and its two buttons. show() applies the
 * option flags, displays the dialog and then styles its window and panels from a ThemeConfig and
 * the shared ChromeClient.darkTheme. A button press is forwarded only after setPendingValue has
 * supplied a value. While the dialog is touch-modal, the static IOIOScript.blockTouch stays true
 * until the dialog leaves its window.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrino.ioioscript.ChromeClient;
import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IOIOScript;
import com.tma.app1tma.R;

import java.util.Locale;

/**
 * A yes/no confirmation dialog that is its own click listener for both buttons. It reports the
 * answer through callObject under callbackId.
 */
public class ConfirmDialog implements IBase, DialogInterface.OnClickListener {

	/**
	 * options holds the lowercased option string. show() searches it for substrings such as
	 * "nofocus", "notouchmodal", "nodim" and "old".
	 */
	public String message, options, callbackId;
    public Context context;
    public AlertDialog dialog;
    public ThemeConfig config;
    /**
     * While this is null, button presses do nothing, and because the dialog can't be cancelled it
     * stays open.
     */
    public String pendingValue;
    /**
     * The labels change only the button text; onClick still reports "Yes" or "No".
     */
    public String positiveLabel = "Yes";
    public String negativeLabel = "No";
    
    public void setTitle(String text) { }

    /**
     * Window flags are set before dialog.show(). Colours, text colour and labels are applied after
     * it, once the panel views they look up exist.
     */
    public void show() throws Exception {
        
        /*** specialty options ***/
        if (options.contains("nofocus"))
        	dialog.getWindow().addFlags(LayoutParams.FLAG_NOT_FOCUSABLE);
        // The dialog is touch-modal unless "notouchmodal" is given. In that case blockTouch
        // stays set until onDetachedFromWindow clears it.
        if (!options.contains("notouchmodal")) { //default is modal
        	dialog.getWindow().clearFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL);
            IOIOScript.blockTouch = true;
        }
        // Dimming is dropped for "nodim" and also whenever the config says not to use defaults.
        boolean useDefaults = config.useDefaults;
        if (options.contains("nodim") || !useDefaults) //dim is enabled by default
            dialog.getWindow().clearFlags(LayoutParams.FLAG_DIM_BEHIND);
        
        dialog.show();
        
        // Styling order: a backgroundImage texture wins, then dialogColor, then dark grey 0xFF303030. The
        // "old" option drops the rounding to radius 0.
        if (config.backgroundImage != null)
            this.applyPanelTexture(config.backgroundImage, config.backgroundOptions);
        else if (config.dialogColor > -1) 
            applyColor((int) config.dialogColor, config.cornerRadius);
        else
            applyColor(0xFF303030, options.contains("old") ? 0 : config.cornerRadius);

        if (config.textColor1 > -1)
            ((TextView) dialog.findViewById(android.R.id.message)).setTextColor((int) config.textColor1);
        if (config.dialogBtnColor > -1 || config.headerColor > -1)
        	DialogStyler.applyButtonColors(dialog, config.dialogBtnColor, config.headerColor);
        // The dark theme's insets are passed as bottom, right, left, top, the same order
        // applyBounds uses.
        if (ChromeClient.darkTheme.insets != null)
        	DialogStyler.applyWindowStyle(dialog, context, ChromeClient.darkTheme.insets.bottom, ChromeClient.darkTheme.insets.right, ChromeClient.darkTheme.insets.left, ChromeClient.darkTheme.insets.top);
        DialogStyler.setLabels(dialog, negativeLabel, positiveLabel, null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both buttons land here. The answer is "Yes" only for BUTTON_POSITIVE, wrapped in the
        // escaped quote string, and is sent with pendingValue under callbackId before the dialog
        // is dismissed.
        if (pendingValue != null) {
            ((IOIOScript) context).callObject(callbackId, pendingValue, StringUtils.concat(StringUtils.escape("\\\""), 
                            (which == (AlertDialog.BUTTON_POSITIVE)) ? "Yes" : "No", "\\\""), 0);
            this.dialog.dismiss();
        }
    }

    /**
     * Options are lowercased with Locale.ROOT, so option matching ignores case; a null options
     * string throws NullPointerException here.
     */
    public ConfirmDialog(Context context, String text, String options, ThemeConfig config) {
        this.context = context;
        message = text;
        this.options = options.toLowerCase(Locale.ROOT);
        this.config = config;
        // Clearing blockTouch on detach releases the block that show() sets, however the dialog
        // goes away.
        this.dialog = new AlertDialog(context, R.style.AlertDialog) { //apply dialog style
            @Override
            public void onDetachedFromWindow() {
                IOIOScript.blockTouch = false; 
            }
        };
        dialog.setMessage(text);
        // Back presses and outside touches don't close the dialog; only a button press handled by
        // onClick does.
        dialog.setCancelable(false);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeLabel, this);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveLabel, this);
  }

	@Override
	public void SetId(String id) {
		callbackId = id;

	}

	public void applyBounds(int bottom, int right, int left, int top) {
		DialogStyler.applyWindowStyle(dialog, context, bottom, right, left, top);
	}

	public void dismiss() { dialog.dismiss(); }

	public void hide() { dialog.hide(); }

	public void applyColor(int color, float radius) {
		// The radius is in dp, and -1 or below falls back to ChromeClient.darkTheme.cornerRadius. Both
		// are converted to pixels.
		radius = (radius > -1) ? AndroidUtils.dpToPx(radius, context) : AndroidUtils.dpToPx(ChromeClient.darkTheme.cornerRadius, context);
        dialog.getWindow().setBackgroundDrawable(ByteCodec.createRoundedDrawable(color, radius));
        // topPanel, contentPanel and buttonPanel are each looked up by name in the "android"
        // package and given the same flat colour as the rounded window background. This only works
        // after the dialog is shown.
        int id = context.getResources().getIdentifier("topPanel", "id", "android");
        LinearLayout topPanel = (LinearLayout) dialog.findViewById(id);
        topPanel.setBackgroundDrawable(new ColorDrawable(color));
        id = context.getResources().getIdentifier("contentPanel", "id", "android");
        LinearLayout contentPanel = (LinearLayout) dialog.findViewById(id);
        contentPanel.setBackgroundDrawable(new ColorDrawable(color));
        id = context.getResources().getIdentifier("buttonPanel", "id", "android");
        LinearLayout buttonPanel = (LinearLayout) dialog.findViewById(id);
        buttonPanel.setBackgroundDrawable(new ColorDrawable(color));
	}

	/**
	 * Does with a texture what applyColor does with a colour: each of the three panels goes to
	 * DialogStyler.setBackgroundImage with the texture and prefix, and the window background is
	 * left unchanged.
	 */
	public void applyPanelTexture(String texture, String prefix)
			throws Exception {
        int id =context.getResources().getIdentifier("topPanel", "id", "android");
        LinearLayout topPanel = (LinearLayout) dialog.findViewById(id);
        DialogStyler.setBackgroundImage(context, topPanel, texture, prefix);
        id = context.getResources().getIdentifier("contentPanel", "id", "android");
        LinearLayout contentPanel = (LinearLayout) dialog.findViewById(id);
        DialogStyler.setBackgroundImage(context, contentPanel, texture, prefix);
        id = context.getResources().getIdentifier("buttonPanel", "id", "android");
        LinearLayout buttonPanel = (LinearLayout) dialog.findViewById(id);
        DialogStyler.setBackgroundImage(context, buttonPanel, texture, prefix);
	}

	public void setLabels(String pos, String neg) {
		positiveLabel = pos; 
        negativeLabel = neg;
        DialogStyler.setLabels(dialog, neg, pos, null);
	}

	public void setPendingValue(String pendingValue) {
		this.pendingValue = pendingValue;
	}

	/**
	 * Sizes start at -2, WRAP_CONTENT. With a unit containing "px", values are pixels; otherwise
	 * they are fractions of usableWidth and usableHeight, so width 0.5 with usableWidth 1080 gives
	 * 540. A value of -1 or below keeps WRAP_CONTENT.
	 */
	public void setWindowSize(float width, float height, String unit) {
		int widthPX = -2; int heightPX = -2; //default: wrap_content
		boolean pixelUnits = unit.toLowerCase(Locale.ROOT).contains("px");
		if (pixelUnits) {
			widthPX = (width > -1) ? (int) width : widthPX;
			heightPX = (height > -1) ? (int) height : heightPX;					
		} else {
			widthPX = (width > -1) ? (int) (width * ((IOIOScript) context).usableWidth) : widthPX;
			heightPX = (height > -1) ? (int) (height * (float) ((IOIOScript) context).usableHeight) : heightPX;
		}
        dialog.getWindow().setLayout(widthPX, heightPX);
	}
}
