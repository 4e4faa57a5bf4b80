package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Zooms the view in from a tenth of its size, coming from one width to the right.
 */
public class ZoomInRightAnimation extends ViewAnimationBase {
	public ZoomInRightAnimation() {
		this.duration = 1000L;
	}

	@Override
	public void animateIn(View view) {
		float width = view.getWidth();
		this.animatorSet.playTogether(
			ObjectAnimator.ofFloat(view, "scaleX", new float[] { 0.1F, 0.475F, 1.0F }),
			ObjectAnimator.ofFloat(view, "scaleY", new float[] { 0.1F, 0.475F, 1.0F }),
			ObjectAnimator.ofFloat(view, "alpha", new float[] { 0.0F, 1.0F, 1.0F }),
			ObjectAnimator.ofFloat(view, "translationX", new float[] { width, -48.0F, 0.0F }));
	}
}
