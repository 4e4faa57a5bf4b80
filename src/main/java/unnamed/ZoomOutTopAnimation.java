package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Shrinks the view to a tenth of its size while it fades and leaves one height upwards.
 */
public class ZoomOutTopAnimation extends ViewAnimationBase {
	public ZoomOutTopAnimation() {
		this.duration = 1000L;
	}

	@Override
	public void animateIn(View view) {
		float height = view.getHeight();
		this.animatorSet.playTogether(
			ObjectAnimator.ofFloat(view, "alpha", new float[] { 1.0F, 1.0F, 0.0F }),
			ObjectAnimator.ofFloat(view, "scaleX", new float[] { 1.0F, 0.475F, 0.1F }),
			ObjectAnimator.ofFloat(view, "scaleY", new float[] { 1.0F, 0.475F, 0.1F }),
			ObjectAnimator.ofFloat(view, "translationY", new float[] { 0.0F, 60.0F, -height }));
	}
}
