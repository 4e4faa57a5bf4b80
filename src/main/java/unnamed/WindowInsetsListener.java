/*
 * Lets PopupHost recompute the top inset: when updateTopInset returns a different value, the
 * insets are rebuilt with that top and the other sides kept, then applied through
 * ViewUtils.applyInsets.
 */
package unnamed;

import android.view.View;

public class WindowInsetsListener implements OnApplyInsetsListener {

  public final PopupHost owner;

  public WindowInsetsListener(PopupHost popupHost) {
    owner = popupHost;
  }

  @Override
  public WindowInsetsWrapper onApplyInsets(View v, WindowInsetsWrapper insets) {
    int topInset = insets.getTopInset();
    int updatedTopInset = owner.updateTopInset(insets, null);
    if (topInset != updatedTopInset) {
      insets = insets.replaceInsets(
          insets.getLeftInset(),
          updatedTopInset,
          insets.getRightInset(),
          insets.getBottomInset());
    }

    return ViewUtils.applyInsets(v, insets);
  }
}
