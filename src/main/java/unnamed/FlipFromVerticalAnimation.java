package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Flips the view in about its vertical axis, from edge-on to flat.
 */
public class FlipFromVerticalAnimation extends ViewAnimationBase {
	@Override
	public void animateIn(View view) {
		this.animatorSet.playTogether(
			ObjectAnimator.ofFloat(view, "rotationY", new float[] { 90.0F, 0.0F }),
			ObjectAnimator.ofFloat(view, "alpha", new float[] { 0.25F, 1.0F }));
	}
}
