package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Zooms the view in from a tenth of its size, coming from one height above.
 */
public class ZoomInTopAnimation extends ViewAnimationBase {
	public ZoomInTopAnimation() {
		this.duration = 1000L;
	}

	@Override
	public void animateIn(View view) {
		float height = view.getHeight();
		this.animatorSet.playTogether(
			ObjectAnimator.ofFloat(view, "scaleX", new float[] { 0.1F, 0.475F, 1.0F }),
			ObjectAnimator.ofFloat(view, "scaleY", new float[] { 0.1F, 0.475F, 1.0F }),
			ObjectAnimator.ofFloat(view, "alpha", new float[] { 0.0F, 1.0F, 1.0F }),
			ObjectAnimator.ofFloat(view, "translationY", new float[] { -height, 60.0F, 0.0F }));
	}
}
