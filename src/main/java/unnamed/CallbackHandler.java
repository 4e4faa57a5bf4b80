/*
 * Declares callbacks for showing and hiding an action mode and for creating one from a callback.
 */
package unnamed;

import android.support.v7.view.ActionMode;

public interface CallbackHandler {

    void onShow(ActionMode actionMode);

    void onHide(ActionMode actionMode);

    ActionMode createAnimator(ActionMode.Callback callback);
}
