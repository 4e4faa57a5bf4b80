package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Leaves by zooming in: the view grows by half again while it fades out.
 */
public class ZoomInExitAnimation extends ViewAnimationBase {
	@Override
	public void animateIn(View view) {
		this.animatorSet.playTogether(
			ObjectAnimator.ofFloat(view, "scaleX", new float[] { 1.0F, 1.5F }),
			ObjectAnimator.ofFloat(view, "scaleY", new float[] { 1.0F, 1.5F }),
			ObjectAnimator.ofFloat(view, "alpha", new float[] { 1.0F, 0.0F }));
	}
}
