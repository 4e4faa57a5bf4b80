/*
 * A Dialog whose content views, view lookups, titles, options menu and lifecycle calls are
 * forwarded to an AppCompatDelegate, which getDelegate creates on first use. The constructor
 * resolves the theme, applies it to both the window and the delegate, and starts the delegate. The
 * delegate is told when the dialog is dismissed or stopped. Key events go through
 * KeyEventDispatcher, which can hand them back to plain Dialog handling through keyEventCallback.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

public class BaseDialog extends Dialog implements CallbackHandler {
    /**
     * Null until getDelegate first runs, so read it through getDelegate rather than directly.
     */
    public AppCompatDelegate delegate;

    /**
     * Lets KeyEventDispatcher fall back to Dialog's own key handling without going through this
     * class's dispatchKeyEvent override again.
     */
    public final KeyEventDispatcher.Component keyEventCallback = new KeyEventDispatcher.Component() {
        @Override
        public boolean dispatchToSuper(final KeyEvent event) {
            return BaseDialog.this.superDispatchKeyEvent(event);
        }
    };

    /**
     * Create a dialog with the given content and theme.
     *
     * @param context The Context in which the Dialog should run.
     * @param themeId A style resource describing the theme to use for the window, or 0 to use the default dialog theme.
     */
    public BaseDialog(final Context context, final int themeId) {
        // The theme is resolved here for the Dialog constructor and again below for the delegate,
        // and both calls give the same id. For example, 0 becomes the context's dialogTheme
        // resource.
        super(context, getThemeResId(context, themeId));

        final AppCompatDelegate delegate = getDelegate();
        delegate.setTheme(getThemeResId(context, themeId));
        // Started with no saved state; onCreate later calls the delegate's onCreate again with the
        // real bundle.
        delegate.onCreate(null);
    }

    public AppCompatDelegate getDelegate() {
        if(this.delegate == null) {
             // This dialog is passed as both of the last two arguments.
             this.delegate = new AppCompatDelegateImpl(getContext(), getWindow(), this, this);
        }

        return this.delegate;
    }

    @Override
    public void addContentView(final View view, final ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    /**
     * Lets the delegate handle the key event before it reaches the dialog.
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        final View decor = getWindow().getDecorView();
        return KeyEventDispatcher.dispatch(this.keyEventCallback, decor, this, event);
    }

    /**
     * Dispatches the key event through the default {@link Dialog} handling.
     */
    public boolean superDispatchKeyEvent(final KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void dismiss() {
        // The delegate gets onDestroy only after Dialog has finished its own dismissal.
        super.dismiss();

        getDelegate().onDestroy();
    }

    @Override
    public <T extends View> T findViewById(final int id) {
        // Lookups go through the delegate because content is set through it rather than through
        // Dialog.
        return getDelegate().findViewById(id);
    }

    @Override
    public ActionMode2 createAnimator(final ActionMode2.Callback callback) {
        // No mode is ever created by this handler, and onShow and onHide below do nothing.
        return null;
    }

    @Override
    public void onShow(ActionMode2 actionMode) {}

    @Override
    public void onHide(ActionMode2 actionMode) {}

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The view factory is installed before super.onCreate so that it is in place while Dialog
        // runs its own onCreate. The delegate's onCreate follows with the saved state.
        getDelegate().installViewFactory();

        super.onCreate(savedInstanceState);

        getDelegate().onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();

        getDelegate().onStop();
    }

    @Override
    public void setContentView(final int layoutId) {
        getDelegate().setContentView(layoutId);
    }

    @Override
    public void setContentView(final View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(final View view, final ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    // Falls back to the context's dialogTheme attribute when no theme is given.
    private static int getThemeResId(Context context, int themeId)
    {
        // With themeId 0, the context theme's dialogTheme attribute is resolved, following
        // references, and its resource id is returned. Any other id comes back as given.
        if (themeId == 0) {
            final TypedValue value = new TypedValue();
            context.getTheme().resolveAttribute(AttrIds.dialogTheme, value, true);
            return value.resourceId;
        }
        return themeId;
    }

    @Override
    public void setTitle(final int title) {
        super.setTitle(title);
        // The delegate is given the looked-up string, while Dialog gets the resource id.
        getDelegate().setTitle(getContext().getString(title));
    }

    @Override
    public void setTitle(final CharSequence title) {
        super.setTitle(title);
        getDelegate().setTitle(title);
    }
}
