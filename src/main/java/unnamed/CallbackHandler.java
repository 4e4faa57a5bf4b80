package unnamed;

public interface CallbackHandler {

    void onShow(ActionMode2 actionMode2);

    void onHide(ActionMode2 actionMode2);

    ActionMode2 createAnimator(ActionMode2.Config config);
}
