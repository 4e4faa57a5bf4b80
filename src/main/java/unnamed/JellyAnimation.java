package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Drops the view in small and lets it wobble like jelly, wide then tall, until it settles.
 */
public class JellyAnimation extends ViewAnimationBase {
	public JellyAnimation() {
		this.duration = 1000L;
	}

	@Override
	public void animateIn(View view) {
		this.animatorSet.playTogether(
			ObjectAnimator.ofFloat(view, "scaleX", new float[] { 0.3F, 1.2F, 0.85F, 1.05F, 0.97F, 1.0F }),
			ObjectAnimator.ofFloat(view, "scaleY", new float[] { 0.3F, 0.85F, 1.2F, 0.95F, 1.03F, 1.0F }),
			ObjectAnimator.ofFloat(view, "alpha", new float[] { 0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F }));
	}
}
