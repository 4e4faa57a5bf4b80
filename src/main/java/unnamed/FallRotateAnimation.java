package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Drops the view onto the screen from twice its size, turning it upright while it fades in.
 */
public class FallRotateAnimation extends ViewAnimationBase {
	@Override
	public void animateIn(View view) {
		this.animatorSet.playTogether(
			ObjectAnimator.ofFloat(view, "scaleX", new float[] { 2.0F, 1.5F, 1.0F }),
			ObjectAnimator.ofFloat(view, "scaleY", new float[] { 2.0F, 1.5F, 1.0F }),
			ObjectAnimator.ofFloat(view, "rotation", new float[] { 20.0F, 10.0F, 0.0F }),
			ObjectAnimator.ofFloat(view, "alpha", new float[] { 0.0F, 1.0F, 1.0F }));
	}
}
