/*
 * On click, passes the object built once in the constructor, with id android.R.id.home and the
 * host's title at that time, to the host's window callback as an options-panel item. Nothing
 * happens without a callback or before menuPrepared.
 */
package unnamed;

import android.view.View;
import android.view.Window;

public class OverflowClickListener implements View.OnClickListener {

	public final ToolbarWidget host;
	public final j2 overflowItem;

	public OverflowClickListener(ToolbarWidget widget) {
		host = widget;
		overflowItem = new j2(host.toolbar.getContext(),
                0, android.R.id.home, 0, host.title);
	}

	@Override
	public void onClick(View v) {
		final Window.Callback cb = host.windowCallback;
        if (cb != null && host.menuPrepared) {
            cb.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, overflowItem);
        }
	}

}
