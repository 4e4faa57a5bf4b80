/*
 * Shows view groups as floating windows over other apps through the system WindowManager. The
 * constructor may open the overlay-permission settings screen. addView places a layout at pixel or
 * screen-fraction coordinates and keeps its LayoutParams in the view's tag. updateView reuses that
 * tag to move the layout, so it expects a layout that was added by addView.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IOIOScript;

import java.util.Locale;

public class OverlayHost implements IBase {
    public Context context;
    public String permissionMode;
    public WindowManager windowManager;

    @Override // com.lanrino.ioioscript.IBase
    public void SetId(String id) {
    }

    public OverlayHost(Context ctx, String permissionMode) {
        this.context = ctx;
        // Lowercasing makes the "noperms" check ignore case. On Android M and later without
        // overlay permission, the settings screen for this package is opened, and construction
        // continues without waiting for the result.
        this.permissionMode = permissionMode.toLowerCase(Locale.ROOT);
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        if (!this.permissionMode.contains("noperms") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this.context)) {
            Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse(StringUtils.startString("package:").append(this.context.getPackageName()).toString()));
            this.context.startActivity(intent);
        }
    }

    public void addView(ViewGroup layout, float x, float y, String units) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Android O and later require TYPE_APPLICATION_OVERLAY for such windows; older releases
        // use the system error type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        // Not focusable leaves key input with the app underneath, and not touch-modal lets touches
        // outside the view pass through.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSPARENT;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Any units string containing "px" means pixels. Otherwise both values are fractions of
        // the usable screen, so an x of 0.5 on a 1080-wide area gives 540.
        if (units.contains("px")) {
            params.x = (int) x;
        } else {
            params.x = (int) (x * IOIOScript.usableWidth);
            y *= (float) IOIOScript.usableHeight;
        }
        params.y = (int) y;
        layout.setTag(params);
        this.windowManager.addView(layout, params);
    }

    public void removeView(ViewGroup layout) {
        this.windowManager.removeView(layout);
    }

    public void updateView(ViewGroup layout, float x, float y, String units) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) layout.getTag();
        if (units.contains("px")) {
            params.x = (int) x;
        } else {
            params.x = (int) (x * IOIOScript.usableWidth);
            y *= (float) IOIOScript.usableHeight;
        }
        params.y = (int) y;
        this.windowManager.updateViewLayout(layout, params);
    }
}
