package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Swings the view about its centre, 10 degrees each way at first, then less, back to upright.
 */
public class SwingAnimation extends ViewAnimationBase {
	public SwingAnimation() {
		this.duration = 1000L;
	}

	@Override
	public void animateIn(View view) {
		this.animatorSet.playTogether(
			ObjectAnimator.ofFloat(view, "rotation", new float[] { 0.0F, 10.0F, -10.0F, 6.0F, -6.0F, 3.0F, -3.0F, 0.0F }));
	}
}
