package unnamed;

import android.animation.ObjectAnimator;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Slides the view up from 250 dp below while fading it in.
 */
public class SlideFromBottomAnimation extends ViewAnimationBase {
	@Override
	public void animateIn(View view) {
		DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
		this.animatorSet.playTogether(
			ObjectAnimator.ofFloat(view, "translationY", new float[] { 250.0F * metrics.density, 0.0F }),
			ObjectAnimator.ofFloat(view, "alpha", new float[] { 0.2F, 1.0F }));
	}
}
