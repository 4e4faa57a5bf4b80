package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Leaves by zooming out: the view shrinks to under a third of its size while it fades out.
 */
public class ZoomOutExitAnimation extends ViewAnimationBase {
	@Override
	public void animateIn(View view) {
		this.animatorSet.playTogether(
			ObjectAnimator.ofFloat(view, "scaleX", new float[] { 1.0F, 0.3F }),
			ObjectAnimator.ofFloat(view, "scaleY", new float[] { 1.0F, 0.3F }),
			ObjectAnimator.ofFloat(view, "alpha", new float[] { 1.0F, 0.0F }));
	}
}
