/*
 * Entrance animation that grows the view from half size to full in both axes while fading it from
 * transparent to opaque, with all three running together.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

public class ScaleFadeInAnimation extends ViewAnimationBase {
  @Override
  public void animateIn(View view) {
    this.animatorSet.playTogether(
        ObjectAnimator.ofFloat(view, "scaleX", new float[] { 0.5F, 1.0F }),
        ObjectAnimator.ofFloat(view, "scaleY", new float[] { 0.5F, 1.0F }),
        ObjectAnimator.ofFloat(view, "alpha", new float[] { 0.0F, 1.0F }));
  }
}
