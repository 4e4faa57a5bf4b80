/*
 * Entrance animation over a 1000 ms duration: the view fades in during the first third while
 * sliding down from 250dp above, overshooting 30 pixels below, returning 10 above, then settling
 * at rest.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.util.DisplayMetrics;
import android.view.View;

public class FadeSlideInAnimation extends ViewAnimationBase {
  public FadeSlideInAnimation() {
    this.duration = 1000L;
  }

  @Override
  public void animateIn(View view) {
    DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
    this.animatorSet.playTogether(
        ObjectAnimator.ofFloat(view, "alpha", new float[] { 0.0f, 1.0f, 1.0f, 1.0f }),
        ObjectAnimator.ofFloat(view, "translationY", new float[] { metrics.density * -250.0F, 30.0F, -10.0F, 0.0F }));
  }
}
