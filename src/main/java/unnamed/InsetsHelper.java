/*
 * Passes window insets to the view, whose cast to ChildInsetsListener must hold, flagging a
 * nonzero top inset, then returns them with system window insets consumed.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

public class InsetsHelper
{
	public static final int[] colorPrimaryDarkAttr = new int[] { android.R.attr.colorPrimaryDark };

	public static class InsetsListener implements View.OnApplyWindowInsetsListener {
		@Override
		public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
			((ChildInsetsListener) v).setChildInsets(insets, insets.getSystemWindowInsetTop() > 0);
			return insets.consumeSystemWindowInsets();
		}
	}
}
