package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Flips the view out about its horizontal axis, from flat to edge-on, fading it.
 */
public class FlipToHorizontalAnimation extends ViewAnimationBase {
	@Override
	public void animateIn(View view) {
		this.animatorSet.playTogether(
			ObjectAnimator.ofFloat(view, "rotationX", new float[] { 0.0F, 90.0F }),
			ObjectAnimator.ofFloat(view, "alpha", new float[] { 1.0F, 0.0F }));
	}
}
