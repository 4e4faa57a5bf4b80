package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Drops the view onto the screen from twice its size while fading it in.
 */
public class FallAnimation extends ViewAnimationBase {
	@Override
	public void animateIn(View view) {
		this.animatorSet.playTogether(
			ObjectAnimator.ofFloat(view, "scaleX", new float[] { 2.0F, 1.5F, 1.0F }),
			ObjectAnimator.ofFloat(view, "scaleY", new float[] { 2.0F, 1.5F, 1.0F }),
			ObjectAnimator.ofFloat(view, "alpha", new float[] { 0.0F, 1.0F, 1.0F }));
	}
}
