package unnamed;

import android.support.v7.view.ActionMode;

public interface CallbackHandler {

    void onShow(ActionMode actionMode2);

    void onHide(ActionMode actionMode2);

    ActionMode createAnimator(ActionMode.Callback config);
}
