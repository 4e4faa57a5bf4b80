/*
 * Implements an action mode that keeps its title, subtitle and custom view in an
 * ActionBarContextView and owns a MenuBuilder built from that view's context. The supplied
 * Callback drives the mode's life: invalidate runs onPrepareActionMode, menu item selections
 * reported to this object go to onActionItemClicked, and finish calls onDestroyActionMode. Title
 * and subtitle getters read back from the bar view rather than from local copies, while the custom
 * view is also held weakly here.
 */
package unnamed;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

public class ActionModeImpl extends ActionMode2 implements MenuBuilder.MenuCallback {
    /**
     * Receives the prepare, item-click and destroy calls for this mode.
     */
    public Callback callback;
    public Context context;
    /**
     * Set by finish and never cleared.
     */
    public boolean finished;
    public MenuBuilder menu;
    public ActionBarContextView contextView;
    /**
     * Weak, so this mode does not keep the view alive; getCustomView returns null once the view is
     * collected or after setCustomView(null).
     */
    public WeakReference<View> customViewRef;

    public ActionModeImpl(Context context, ActionBarContextView contextView, Callback callbackWrapper, boolean isFloating) {
        this.context = context;
        this.contextView = contextView;
        this.callback = callbackWrapper;
        MenuBuilder menuBuilder = new MenuBuilder(contextView.getContext());
        this.menu = menuBuilder;
        menuBuilder.l = 1;
        menuBuilder.e = this;
    }

    @Override
    public void setTitleOptionalHint(boolean titleOptional) {
        this.titleOptionalHint = titleOptional;
        this.contextView.setTitleOptional(titleOptional);
    }

    @Override
    public View getCustomView() {
        WeakReference<View> weakReference = this.customViewRef;
        if (weakReference != null) {
            return weakReference.get();
        }
        return null;
    }

    @Override
    public Menu getMenu() {
        return this.menu;
    }

    @Override
    public MenuInflater getMenuInflater() {
        // A new inflater is built on each call, using the bar view's context.
        return new CompatMenuInflater(this.contextView.getContext());
    }

    @Override
    public CharSequence getSubtitle() {
        return this.contextView.getSubtitle();
    }

    @Override
    public CharSequence getTitle() {
        return this.contextView.getTitle();
    }

    @Override
    public void invalidate() {
        // Re-runs prepare on the same menu; the callback's boolean result is dropped.
        this.callback.onPrepareActionMode(this, this.menu);
    }

    @Override
    public boolean isTitleOptional() {
        return this.contextView.x;
    }

    @Override
    public void setCustomView(View view) {
        this.contextView.setCustomView(view);
        this.customViewRef = view != null ? new WeakReference<>(view) : null;
    }

    @Override
    public void setSubtitle(int subtitleId) {
        // The resource id is resolved with the constructor's context, not the bar view's.
        this.contextView.setSubtitle(this.context.getString(subtitleId));
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        this.contextView.setSubtitle(subtitle);
    }

    @Override
    public void setTitle(int titleId) {
        this.contextView.setTitle(this.context.getString(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        this.contextView.setTitle(title);
    }

    @Override
    public void b(MenuBuilder menu2) {
        invalidate();
        OverflowMenuPresenter presenter = this.contextView.i;
        if (presenter != null) {
            presenter.showOverflowMenu();
        }
    }

    @Override
    public boolean a(MenuBuilder menu2, MenuItem item) {
        return this.callback.onActionItemClicked(this, item);
    }

    /**
     * The flag makes finish run only once, so onDestroyActionMode is never called twice.
     */
    @Override
    public void finish() {
        if (!this.finished) {
            this.finished = true;
            // The accessibility event is sent before the callback runs its destroy step.
            this.contextView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            this.callback.onDestroyActionMode(this);
        }
    }
}
