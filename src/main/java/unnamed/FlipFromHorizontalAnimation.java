package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Flips the view in about its horizontal axis, from edge-on to flat.
 */
public class FlipFromHorizontalAnimation extends ViewAnimationBase {
	@Override
	public void animateIn(View view) {
		this.animatorSet.playTogether(
			ObjectAnimator.ofFloat(view, "rotationX", new float[] { 90.0F, 0.0F }),
			ObjectAnimator.ofFloat(view, "alpha", new float[] { 0.25F, 1.0F }));
	}
}
