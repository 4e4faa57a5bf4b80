/*
 * Forwards the view and insets to the stored wr handler, passing a new xr built from the stored xr
 * on every call so the stored instance itself is never handed over.
 */
package unnamed;

import android.view.View;

public final class WindowInsetsBridge implements gb {
    public final wr insetsHandler;
    public final xr insetsPadding;

    public WindowInsetsBridge(wr insetsHandler, xr padding) {
        this.insetsHandler = insetsHandler;
        this.insetsPadding = padding;
    }

    @Override
    public wb a(View v, wb insets) {
        // Hand the listener a copy of the initial padding
        return this.insetsHandler.a(v, insets, new xr(this.insetsPadding));
    }
}
