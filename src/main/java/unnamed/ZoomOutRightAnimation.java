package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Shrinks the view to a tenth of its size while it fades and leaves one width to the right.
 */
public class ZoomOutRightAnimation extends ViewAnimationBase {
	public ZoomOutRightAnimation() {
		this.duration = 1000L;
	}

	@Override
	public void animateIn(View view) {
		float width = view.getWidth();
		this.animatorSet.playTogether(
			ObjectAnimator.ofFloat(view, "alpha", new float[] { 1.0F, 1.0F, 0.0F }),
			ObjectAnimator.ofFloat(view, "scaleX", new float[] { 1.0F, 0.475F, 0.1F }),
			ObjectAnimator.ofFloat(view, "scaleY", new float[] { 1.0F, 0.475F, 0.1F }),
			ObjectAnimator.ofFloat(view, "translationX", new float[] { 0.0F, -42.0F, width }));
	}
}
