/*
 * Shows a list dialog of comma-separated items and reports each tap back to a script host as an
 * event string. The constructor only stores its inputs. show() splits the items and builds an
 * AlertDialog in plain, single-choice or multi-choice mode from the option flags. It sets window
 * flags and features before showing, then styles the panels, title and rows after showing, because
 * those framework views exist only then. Every styling method reads the dialog field, so each of
 * them needs show() to have run first.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrino.ioioscript.ChromeClient;
import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IOIOScript;
import com.tma.app1tma.R;

import java.util.Locale;

public class ChoiceDialog implements IBase, DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener {
    public AlertDialog dialog;
    public IOIOScript script;
    public String title;
    /**
     * Filled only by show() from itemsText; both onClick methods index it with the tapped row
     * position.
     */
    public String[] items;
    public String callbackName;
    public ThemeConfig settings;
    public Context context;
    /**
     * Set from the "center" flag in show() and read by the row adapter that setItemTextColor
     * installs.
     */
    public boolean centerItems = false;
    public String optionFlags;
    public String itemsText;

    public ChoiceDialog(Context context, String title, String itemsText, ThemeConfig settings, String optionFlags) {
        // Lowercasing with Locale.ROOT makes flag checks case-insensitive in any device locale.
        // Flags are matched as substrings anywhere in this string, so no separator is required. A
        // null optionFlags throws here.
        this.optionFlags = optionFlags.toLowerCase(Locale.ROOT);
        this.context = context;
        // The cast throws ClassCastException unless the context is the script activity, which is
        // later used to deliver events and set text sizes.
        this.script = (IOIOScript) context;
        this.title = title;
        this.itemsText = itemsText;
        this.settings = settings;
    }

    @Override // com.lanrino.ioioscript.IBase
    public void SetId(String id) {
    }

    /**
     * Window padding is delegated to DialogStyler, so this needs the dialog that show() creates.
     */
    public void setPadding(int padding, int topPadding, int leftPadding, int rightPadding) {
        DialogStyler.applyWindowStyle(this.dialog, this.context, padding, topPadding, leftPadding, rightPadding);
    }

    public void dismiss() {
        this.dialog.dismiss();
    }

    public void hide() {
        this.dialog.hide();
    }

    public void setBackColor(int backColor, float cornerRadius) {
        // Any radius of -1 or below falls back to the dark theme's radius. The value is in dp and
        // is converted to pixels for the rounded window drawable.
        cornerRadius = cornerRadius > -1.0f ? cornerRadius : ChromeClient.darkTheme.cornerRadius;
        this.dialog.getWindow().setBackgroundDrawable(ByteCodec.createRoundedDrawable(backColor, AndroidUtils.dpToPx(cornerRadius, this.context)));
        // Both panels are looked up by framework id and exist only after show() has built the
        // content. If a lookup finds nothing, the following setBackgroundDrawable call throws.
        LinearLayout topPanel = (LinearLayout) this.dialog.findViewById(this.context.getResources().getIdentifier("topPanel", "id", "android"));
        topPanel.setBackgroundDrawable(new ColorDrawable(backColor));
        LinearLayout contentPanel = (LinearLayout) this.dialog.findViewById(this.context.getResources().getIdentifier("contentPanel", "id", "android"));
        contentPanel.setBackgroundDrawable(new ColorDrawable(backColor));
    }

    /**
     * Uses the same panel lookup as setBackColor, handing the image and its options to
     * DialogStyler once per panel. Exceptions from DialogStyler propagate, which is why show()
     * declares throws Exception.
     */
    public void applyPanelStyle(String backgroundImage, String backgroundOptions) throws Exception {
        LinearLayout topPanel = (LinearLayout) this.dialog.findViewById(this.context.getResources().getIdentifier("topPanel", "id", "android"));
        DialogStyler.setBackgroundImage(this.context, topPanel, backgroundImage, backgroundOptions);
        LinearLayout contentPanel = (LinearLayout) this.dialog.findViewById(this.context.getResources().getIdentifier("contentPanel", "id", "android"));
        DialogStyler.setBackgroundImage(this.context, contentPanel, backgroundImage, backgroundOptions);
    }

    public void setOptions(String options) {
    }

    /**
     * The event name becomes the prefix of the call text built in onClick; while it is null, taps
     * send nothing.
     */
    public void setOnSelect(String event) {
        this.callbackName = event;
    }

    /**
     * With a unit containing "px", sizes are pixels. Otherwise they are fractions of the usable
     * screen, e.g. width 0.5 with usableWidth 1080 gives 540. A value of -1 or below becomes -2,
     * the WRAP_CONTENT constant, so that side fits its content.
     */
    public void setSize(float width, float height, String unit) {
        float layoutWidth;
        float layoutHeight;
        if (unit.toLowerCase(Locale.ROOT).contains("px")) {
            layoutWidth = width > -1.0f ? (int) width : -2.0f;
            if (height > -1.0f) {
                layoutHeight = (int) height;
            } else {
                layoutHeight = -2.0f;
            }
        } else {
            layoutWidth = width > -1.0f ? (int) (width * IOIOScript.usableWidth) : -2.0f;
            if (height > -1.0f) {
                layoutHeight = (int) (height * (float) IOIOScript.usableHeight);
            } else {
                layoutHeight = -2.0f;
            }
        }
        this.dialog.getWindow().setLayout((int) layoutWidth, (int) layoutHeight);
    }

    /**
     * Replaces the list adapter with one whose row layout matches the dialog mode, styling each
     * row as it is bound. The color is a long so that -1 can mean "keep default", while an opaque
     * ARGB value such as 0xFFFFFFFF (4294967295) still counts as set and is cast back to int.
     */
    public void setItemTextColor(long color) {
        int layoutResId;
        if (this.optionFlags.contains("single")) {
            layoutResId = android.R.layout.simple_list_item_single_choice;
        } else if (this.optionFlags.contains("multi")) {
            layoutResId = android.R.layout.simple_list_item_multiple_choice;
        } else {
            layoutResId = android.R.layout.simple_list_item_1;
        }
        ListView listView = this.dialog.getListView();
        listView.setAdapter(new ArrayAdapter<String>(this.context, layoutResId, this.items) {
            @Override // android.widget.ArrayAdapter, android.widget.Adapter
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                if (color > -1) {
                    view.setTextColor((int) color);
                }
                ChoiceDialog.this.script.setTextSize(view, 16.0f, "sp");
                if (ChoiceDialog.this.centerItems) {
                    view.setGravity(Gravity.CENTER_HORIZONTAL);
                }
                return view;
            }
        });
        // Forces the visible rows to be rebuilt so they pick up the new adapter's styling
        // immediately.
        listView.invalidateViews();
    }

    public void setTitle(String text) {
        this.dialog.setTitle(text);
    }

    public void setTitleColor(int color) {
        // Looks the title view up by its qualified framework name; if the view is absent, nothing
        // changes.
        int resId = this.context.getResources().getIdentifier("android:id/alertTitle", null, null);
        TextView tv = (TextView) this.dialog.findViewById(resId);
        if (tv != null) {
            tv.setTextColor(color);
        }
    }

    public void setDividerColor(int color) {
        int dividerId = this.context.getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = this.dialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(color);
        }
    }

    public void setTitleHeight(float titleBarHeight, String unit) {
        int resID = this.context.getResources().getIdentifier("android:id/alertTitle", null, null);
        // The title's parent row gets 10 dip side margins and a height converted from
        // titleBarHeight in the given unit. The cast assumes that parent is a LinearLayout.
        LinearLayout parent = (LinearLayout) ((TextView) this.dialog.findViewById(resID)).getParent();
        if (parent != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) parent.getLayoutParams();
            layoutParams.setMargins((int) AndroidUtils.toPixels(this.context, 10.0f, "dip"), 0, (int) AndroidUtils.toPixels(this.context, 10.0f, "dip"), 0);
            layoutParams.height = (int) AndroidUtils.toPixels(this.context, titleBarHeight, unit);
            parent.setLayoutParams(layoutParams);
        }
    }

    private static String escapeItem(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x20 || c > 0x7e || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&') {
                sb.append(String.format(Locale.ROOT, "\\\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        if (this.callbackName != null) {
            this.script.OnEvent(this.callbackName + "(\\\"" + escapeItem(this.items[which]) + "\\\",true)");
        }
    }

    @Override // android.content.DialogInterface.OnMultiChoiceClickListener
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (this.callbackName != null) {
            // Multi-choice taps report the row's new checked state instead of a constant true.
            this.script.OnEvent(this.callbackName + "(\\\"" + escapeItem(this.items[which]) + "\\\"," + isChecked + ")");
        }
    }

    public void show() throws Exception {
        // Splitting "a,b,,c" gives four items including an empty one, while a trailing comma in
        // "a,b," adds nothing. An item can never contain a comma.
        this.items = this.itemsText.split(",");
        AlertDialog.Builder alert = new AlertDialog.Builder(this.context, R.style.AlertDialog);
        alert.setTitle(this.title);
        // If both "single" and "multi" are present, "single" wins. The -1 preselects no row, and
        // the fresh boolean array starts every row unchecked.
        if (this.optionFlags.indexOf("single") > -1) {
            alert.setSingleChoiceItems(this.items, -1, this);
        } else if (this.optionFlags.indexOf("multi") > -1) {
            alert.setMultiChoiceItems(this.items, new boolean[this.items.length], this);
        } else {
            alert.setItems(this.items, this);
        }
        if (this.optionFlags.indexOf("bold") > -1) {
        }
        if (this.optionFlags.indexOf("center") > -1) {
            this.centerItems = true;
        }
        // The flags and window feature applied below are set on the created dialog before show();
        // panel and title styling waits until after it.
        this.dialog = alert.create();
        boolean addDim = this.settings.useDefaults;
        if (this.optionFlags.contains("nodim") || !addDim) {
            // Dimming is also dropped when theme defaults are off.
            this.dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        if (this.optionFlags.indexOf("nocancel") > -1) {
            this.dialog.setCancelable(false);
        }
        if (this.optionFlags.contains("notitle") || this.title == null || this.title.length() == 0) {
            // FEATURE_NO_TITLE has to be requested before show() installs the content.
            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        if (this.optionFlags.contains("autocancel")) {
            this.dialog.setCanceledOnTouchOutside(true);
        }
        if (this.optionFlags.contains("nodivider")) {
            this.dialog.getListView().setDividerHeight(0);
        }
        if (this.optionFlags.contains("touchmodal")) {
            this.dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        }
        if (this.optionFlags.contains("notouch")) {
            this.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        if (this.optionFlags.contains("nofocus")) {
            this.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        if (this.optionFlags.contains("touchoutside")) {
            this.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        }
        if (this.optionFlags.contains("system")) {
            // APPLICATION_OVERLAY is used from API 26; both types need the overlay permission,
            // without which the dialog stays an app dialog.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || android.provider.Settings.canDrawOverlays(this.context)) {
                this.dialog.getWindow().setType(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }
        if (this.optionFlags.contains("secure")) {
            this.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        if (this.optionFlags.contains("showlocked")) {
            this.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        if (this.optionFlags.contains("wakescreen")) {
            this.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        if (this.optionFlags.contains("screenon")) {
            this.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (this.optionFlags.contains("fullscreen")) {
            this.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (this.optionFlags.contains("overkeys")) {
            this.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        // From here the framework panels and title view exist, so the lookups in the styling
        // methods can find them.
        this.dialog.show();
        // A background image takes precedence over dialogColor. With neither set, a fixed default
        // color is used, and the "old" flag drops its corner radius to 0.
        if (this.settings.backgroundImage != null) {
            applyPanelStyle(this.settings.backgroundImage, this.settings.backgroundOptions);
        } else if (this.settings.dialogColor > -1) {
            setBackColor((int) this.settings.dialogColor, this.settings.cornerRadius);
        } else {
            setBackColor(-13619152, !this.optionFlags.contains("old") ? this.settings.cornerRadius : 0.0f);
        }
        if (ChromeClient.darkTheme.insets != null) {
            DialogStyler.applyWindowStyle(this.dialog, this.context, ChromeClient.darkTheme.insets.bottom, ChromeClient.darkTheme.insets.right, ChromeClient.darkTheme.insets.left, ChromeClient.darkTheme.insets.top);
        }
        // Title styling runs only when the "notitle" flag is absent. borderColor sets the title
        // text color and rippleColor the divider color, each only when it is above -1.
        if (!this.optionFlags.contains("notitle")) {
            setTitleHeight(this.settings.titleSize, this.settings.titleUnit);
            float fontSize = this.settings.textSize;
            String sizeUnit = this.settings.textSizeUnit;
            int resId = this.context.getResources().getIdentifier("android:id/alertTitle", null, null);
            TextView tv = (TextView) this.dialog.findViewById(resId);
            if (tv != null) {
                this.script.setTextSize(tv, fontSize, sizeUnit);
            }
            if (this.settings.borderColor > -1) {
                setTitleColor((int) this.settings.borderColor);
            }
            if (this.settings.rippleColor > -1) {
                setDividerColor((int) this.settings.rippleColor);
            }
            DialogStyler.applyTitleStyle(this.dialog, this.context, this.settings.dividerWidth, this.settings.textSizeUnit);
        }
        // Called in every case, even without a color, because the replacement adapter is what
        // applies the 16 sp row size and centering.
        if (this.settings.textColor1 > -1L) {
            setItemTextColor(this.settings.textColor1);
        } else {
            setItemTextColor(-1L);
        }
    }
}
