/*
 * Derives ripple colour lists from a tint ColorStateList and classifies state sets.
 * createRippleColors builds a two-entry list. Selected states get the selected+pressed colour, and
 * all other states get the pressed colour, each with its alpha doubled by getColorForStateBoosted.
 * ensureNonTransparentDefault turns null into a fully transparent list and logs a warning on
 * Android 5.1 through 8.1 when the default colour is transparent but the enabled+pressed colour is
 * not. isEnabledAndActive reports whether a state set is enabled and also pressed, focused or
 * hovered.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.util.StateSet;

import android.support.v4.graphics.ColorUtils;

public class RippleColors {
	public static final int[] STATE_PRESSED = {android.R.attr.state_pressed};
	public static final int[] STATE_HOVERED_FOCUSED = {android.R.attr.state_hovered, android.R.attr.state_focused};
	public static final int[] STATE_FOCUSED = {android.R.attr.state_focused};
	public static final int[] STATE_HOVERED = {android.R.attr.state_hovered};
	public static final int[] STATE_SELECTED_PRESSED = {android.R.attr.state_selected, android.R.attr.state_pressed};
	public static final int[] STATE_SELECTED_HOVERED_FOCUSED = {android.R.attr.state_selected, android.R.attr.state_hovered, android.R.attr.state_focused};
	public static final int[] STATE_SELECTED_FOCUSED = {android.R.attr.state_selected, android.R.attr.state_focused};
	public static final int[] STATE_SELECTED_HOVERED = {android.R.attr.state_selected, android.R.attr.state_hovered};
	public static final int[] STATE_SELECTED = {android.R.attr.state_selected};
	public static final int[] STATE_ENABLED_PRESSED = {android.R.attr.state_enabled, android.R.attr.state_pressed};
	public static final String LOG_TAG = RippleColors.class.getSimpleName();

	// Color for the given state with its alpha doubled (capped at 255)
	public static int getColorForStateBoosted(ColorStateList colorStateList, int[] states) {
		// A null list yields 0, whose doubled alpha stays 0. Example: alpha 80 doubles to 160,
		// while alpha 160 would give 320 and is capped at 255.
		int color = colorStateList != null ? colorStateList.getColorForState(states, colorStateList.getDefaultColor()) : 0;
		return ColorUtils.setAlphaComponent(color, Math.min(Color.alpha(color) * 2, 255));
	}

	public static ColorStateList createRippleColors(ColorStateList colorStateList) {
		// ColorStateList takes the first spec that matches, and StateSet.NOTHING matches every
		// state, so it must stay last or selected states would never be reached.
		return new ColorStateList(new int[][]{STATE_SELECTED, StateSet.NOTHING}, new int[]{getColorForStateBoosted(colorStateList, STATE_SELECTED_PRESSED), getColorForStateBoosted(colorStateList, STATE_PRESSED)});
	}

	public static ColorStateList ensureNonTransparentDefault(ColorStateList colorStateList) {
		if (colorStateList != null) {
			int sdkInt = Build.VERSION.SDK_INT;
			// The pressed lookup falls back to 0 when no spec matches, so a list without a pressed
			// entry never triggers the warning. The original list is returned unchanged either
			// way.
			if (sdkInt >= Build.VERSION_CODES.LOLLIPOP_MR1 && sdkInt <= Build.VERSION_CODES.O_MR1 && Color.alpha(colorStateList.getDefaultColor()) == 0 && Color.alpha(colorStateList.getColorForState(STATE_ENABLED_PRESSED, 0)) != 0)
				Log.w(LOG_TAG, "Use a non-transparent color for the default color as it will be used to finish ripple animations.");
			return colorStateList;
		} else return ColorStateList.valueOf(0);
	}

	public static boolean isEnabledAndActive(int[] stateSet) {
		boolean pressedOrFocused = false;
		boolean enabled = false;
		int n = stateSet.length;
		// States other than enabled, focused, pressed and hovered are ignored. For example,
		// {enabled, hovered} gives true, while {pressed} alone gives false.
		for (int i = 0; i < n; i++) {
			int state = stateSet[i];
			if (state == android.R.attr.state_enabled)
				enabled = true;
			else if (state == android.R.attr.state_focused || state == android.R.attr.state_pressed || state == android.R.attr.state_hovered)
				pressedOrFocused = true;
		}
		return enabled && pressedOrFocused;
	}
}
