/*
 * Runnable that, when run, asks the bottom app bar for the action menu's horizontal translation
 * from the stored offset and animate flag, then applies it to the menu view.
 */
package unnamed;

import androidx.appcompat.widget.ActionMenuView;

import com.google.android.material.bottomappbar.BottomAppBar;

//Sets the horizontal translation of the BottomAppBar's action menu view
public class BottomAppBarTranslator implements Runnable {
  public final BottomAppBar bottomAppBar;
  public final ActionMenuView actionMenuView;
  public final int translationOffset;
  public final boolean animate;

  public BottomAppBarTranslator(
      BottomAppBar bottomAppBar,
      ActionMenuView actionMenuView,
      int translationOffset,
      boolean animate) {
    this.bottomAppBar = bottomAppBar;
    this.actionMenuView = actionMenuView;
    this.translationOffset = translationOffset;
    this.animate = animate;
  }

  @Override
  public void run() {
    // The bar only computes the value; nothing moves on screen until run is called, and the inputs
    // are fixed at construction.
    actionMenuView.setTranslationX(
        bottomAppBar.getActionMenuViewTranslationX(actionMenuView, translationOffset, animate));
  }
}
