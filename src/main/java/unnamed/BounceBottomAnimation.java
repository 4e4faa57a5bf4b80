package unnamed;

import android.animation.ObjectAnimator;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Drops the view in from 250 dp below while fading it in, bouncing before it settles.
 */
public class BounceBottomAnimation extends ViewAnimationBase {
	public BounceBottomAnimation() {
		this.duration = 1000L;
	}

	@Override
	public void animateIn(View view) {
		DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
		this.animatorSet.playTogether(
			ObjectAnimator.ofFloat(view, "alpha", new float[] { 0.0F, 1.0F, 1.0F, 1.0F }),
			ObjectAnimator.ofFloat(view, "translationY", new float[] { metrics.density * 250.0F, -30.0F, 10.0F, 0.0F }));
	}
}
