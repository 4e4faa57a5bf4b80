package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Pops the view in from half size, overshooting a little before it settles.
 */
public class BounceAnimation extends ViewAnimationBase {
	public BounceAnimation() {
		this.duration = 1000L;
	}

	@Override
	public void animateIn(View view) {
		this.animatorSet.playTogether(
			ObjectAnimator.ofFloat(view, "alpha", new float[] { 0.0F, 1.0F, 1.0F, 1.0F }),
			ObjectAnimator.ofFloat(view, "scaleX", new float[] { 0.5F, 1.05F, 0.95F, 1.0F }),
			ObjectAnimator.ofFloat(view, "scaleY", new float[] { 0.5F, 1.05F, 0.95F, 1.0F }));
	}
}
