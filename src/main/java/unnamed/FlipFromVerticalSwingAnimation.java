package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Flips the view in about its vertical axis and lets it swing past flat before it settles.
 */
public class FlipFromVerticalSwingAnimation extends ViewAnimationBase {
	public FlipFromVerticalSwingAnimation() {
		this.duration = 1000L;
	}

	@Override
	public void animateIn(View view) {
		this.animatorSet.playTogether(
			ObjectAnimator.ofFloat(view, "rotationY", new float[] { 90.0F, -10.0F, 10.0F, 0.0F }),
			ObjectAnimator.ofFloat(view, "alpha", new float[] { 0.25F, 0.5F, 0.75F, 1.0F }));
	}
}
