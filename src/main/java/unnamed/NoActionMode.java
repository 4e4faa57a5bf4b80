package unnamed;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * The action mode WebViewIF hands out when the "noactionbar" option is set: it shows nothing and
 * does nothing, so text selection brings up no action bar.
 */
public class NoActionMode extends ActionMode {
	public final View view;

	public NoActionMode(View view) {
		this.view = view;
	}

	@Override
	public void setTitle(CharSequence title) {
	}

	@Override
	public void setTitle(int resId) {
	}

	@Override
	public void setSubtitle(CharSequence subtitle) {
	}

	@Override
	public void setSubtitle(int resId) {
	}

	@Override
	public void setCustomView(View view) {
	}

	@Override
	public void invalidate() {
	}

	@Override
	public void finish() {
	}

	@Override
	public Menu getMenu() {
		return null;
	}

	@Override
	public CharSequence getTitle() {
		return null;
	}

	@Override
	public CharSequence getSubtitle() {
		return null;
	}

	@Override
	public View getCustomView() {
		return null;
	}

	@Override
	public MenuInflater getMenuInflater() {
		return new MenuInflater(view.getContext());
	}
}
