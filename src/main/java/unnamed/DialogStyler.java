package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanrino.ioioscript.IOIOScript;

import java.util.Locale;

/**
 * Styling shared by the app's dialogs (alerts, choice, yes/no and script dialogs) and by the
 * custom button drawables. The framework alert ids (alertTitle, titleDivider) are looked up by
 * name, so a layout without them is left as it is.
 */
public class DialogStyler {

	/**
	 * Puts an image from the app's folder behind a dialog panel. With "repeat" in options it is
	 * tiled in both directions.
	 */
	public static void setBackgroundImage(Context ctx, View panel, String file, String options) throws Exception {
		BitmapDrawable drawable = AndroidUtils.loadBitmapDrawable(ctx, file, IOIOScript.mainDir);
		if (options.toLowerCase(Locale.ROOT).indexOf("repeat") > -1)
			drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		panel.setBackgroundDrawable(drawable);
	}

	/**
	 * Colours the dialog's buttons. A colour of -1 or below keeps the button's own.
	 */
	public static void applyButtonColors(AlertDialog dialog, long buttonColor, long textColor) {
		int[] which = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL };
		for (int w : which) {
			Button button = dialog.getButton(w);
			if (button == null) continue;
			if (buttonColor > -1) button.setBackgroundColor((int) buttonColor);
			if (textColor > -1) button.setTextColor((int) textColor);
		}
	}

	/**
	 * Sets the button captions; a null label leaves that button as it is. Before the dialog is
	 * shown its buttons do not exist yet, so nothing changes then.
	 */
	public static void setLabels(AlertDialog dialog, String negative, String positive, String neutral) {
		Button button;
		if (negative != null && (button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)) != null) button.setText(negative);
		if (positive != null && (button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)) != null) button.setText(positive);
		if (neutral != null && (button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)) != null) button.setText(neutral);
	}

	/**
	 * Tints the title and its divider with the theme's colour adjustment, as
	 * ScriptDialog2.applyTheme does: the four values are the theme's ThemeConfig.Padding in the
	 * order bottom, right, left, top, which ColorMatrixUtils takes as hue, saturation, brightness
	 * and contrast.
	 */
	public static void applyWindowStyle(Dialog dialog, Context ctx, int bottom, int right, int left, int top) {
		ColorMatrix matrix = ColorMatrixUtils.createColorMatrix(left, top, right, bottom);
		TextView title = (TextView) dialog.findViewById(ctx.getResources().getIdentifier("alertTitle", "id", "android"));
		if (title != null) title.getPaint().setColorFilter(new ColorMatrixColorFilter(matrix));
		View divider = dialog.findViewById(ctx.getResources().getIdentifier("titleDivider", "id", "android"));
		if (divider != null && divider.getBackground() != null)
			divider.getBackground().mutate().setColorFilter(new ColorMatrixColorFilter(matrix));
	}

	/**
	 * Sets the thickness of the line under the title, in the given unit; 0 hides it. The themes
	 * pass their dividerWidth and its unit.
	 */
	public static void applyTitleStyle(Dialog dialog, Context ctx, float width, String unit) {
		View divider = dialog.findViewById(ctx.getResources().getIdentifier("titleDivider", "id", "android"));
		if (divider == null) return;
		ViewGroup.LayoutParams params = divider.getLayoutParams();
		params.height = (int) AndroidUtils.toPixels(ctx, width, unit);
		divider.setLayoutParams(params);
	}

	/**
	 * Makes the dialog's content fill its window (MATCH_PARENT) or wrap its children
	 * (WRAP_CONTENT), and lays it out again.
	 */
	public static void forceLayout(ViewGroup group, int size) {
		ViewGroup.LayoutParams params = group.getLayoutParams();
		if (params == null) params = new ViewGroup.LayoutParams(size, size);
		params.width = size;
		params.height = size;
		group.setLayoutParams(params);
		group.requestLayout();
	}

	/**
	 * Styles a custom button drawable: the top layer is the face (fill or pressed fill, corner
	 * radius in dp, a 1 dp stroke whose opacity is scaled by alpha), the layers under it are its
	 * shadow, showing elevation dp below the face (a pressed face sinks onto it). A ripple colour
	 * of -1 or below adds no ripple.
	 */
	public static void applyStyle(Context ctx, LayerDrawable drawable, int fillColor, int pressedColor, float radius,
			int strokeColor, int elevation, float alpha, long rippleColor, boolean pressed) {
		drawable.mutate();
		int face = drawable.getNumberOfLayers() - 1;
		float radiusPx = AndroidUtils.dpToPx(radius, ctx);
		int elevationPx = AndroidUtils.dpToPx(elevation, ctx);
		Drawable top = drawable.getDrawable(face);
		if (top instanceof GradientDrawable) {
			GradientDrawable gd = (GradientDrawable) top;
			gd.setColor(pressed ? pressedColor : fillColor);
			gd.setCornerRadius(radiusPx);
			int strokeAlpha = (int) (Color.alpha(strokeColor) * alpha);
			gd.setStroke(Math.max(1, AndroidUtils.dpToPx(1, ctx)), (strokeColor & 0x00FFFFFF) | (strokeAlpha << 24));
		}
		for (int i = 0; i < face; i++) {
			Drawable layer = drawable.getDrawable(i);
			if (layer instanceof GradientDrawable) ((GradientDrawable) layer).setCornerRadius(radiusPx);
		}
		if (face > 0) {
			if (pressed) drawable.setLayerInset(face, 0, elevationPx, 0, 0);
			else drawable.setLayerInset(face, 0, 0, 0, elevationPx);
		}
		if (rippleColor > -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			drawable.setDrawable(face, new RippleDrawable(ColorStateList.valueOf((int) rippleColor), top, null));
	}
}
