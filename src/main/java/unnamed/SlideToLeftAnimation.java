package unnamed;

import android.animation.ObjectAnimator;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Slides the view 250 dp to the left while fading it out.
 */
public class SlideToLeftAnimation extends ViewAnimationBase {
	@Override
	public void animateIn(View view) {
		DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
		this.animatorSet.playTogether(
			ObjectAnimator.ofFloat(view, "translationX", new float[] { 0.0F, -250.0F * metrics.density }),
			ObjectAnimator.ofFloat(view, "alpha", new float[] { 1.0F, 0.0F }));
	}
}
