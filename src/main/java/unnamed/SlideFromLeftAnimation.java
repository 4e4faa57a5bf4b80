package unnamed;

import android.animation.ObjectAnimator;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Slides the view in from 250 dp to the left while fading it in.
 */
public class SlideFromLeftAnimation extends ViewAnimationBase {
	@Override
	public void animateIn(View view) {
		DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
		this.animatorSet.playTogether(
			ObjectAnimator.ofFloat(view, "translationX", new float[] { -250.0F * metrics.density, 0.0F }),
			ObjectAnimator.ofFloat(view, "alpha", new float[] { 0.2F, 1.0F }));
	}
}
