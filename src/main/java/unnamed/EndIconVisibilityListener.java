package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/** Animation listener that shows the end icon when the animation starts. */
public class EndIconVisibilityListener extends AnimatorListenerAdapter {
  public final EndIconDelegate delegate;

  public EndIconVisibilityListener(EndIconDelegate delegate) {
    this.delegate = delegate;
  }

  @Override
  public void onAnimationStart(Animator animation) {
    // Runs at the start, so the end icon is already visible while the animation plays.
    delegate.textInputLayout.setEndIconVisible(true);
  }
}
