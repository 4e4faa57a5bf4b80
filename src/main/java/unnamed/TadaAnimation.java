package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Shrinks the view a little, then grows it while it wiggles, and settles back.
 */
public class TadaAnimation extends ViewAnimationBase {
	public TadaAnimation() {
		this.duration = 1000L;
	}

	@Override
	public void animateIn(View view) {
		this.animatorSet.playTogether(
			ObjectAnimator.ofFloat(view, "scaleX", new float[] { 1.0F, 0.9F, 0.9F, 1.1F, 1.1F, 1.1F, 1.1F, 1.1F, 1.1F, 1.0F }),
			ObjectAnimator.ofFloat(view, "scaleY", new float[] { 1.0F, 0.9F, 0.9F, 1.1F, 1.1F, 1.1F, 1.1F, 1.1F, 1.1F, 1.0F }),
			ObjectAnimator.ofFloat(view, "rotation", new float[] { 0.0F, -3.0F, -3.0F, 3.0F, -3.0F, 3.0F, -3.0F, 3.0F, -3.0F, 0.0F }));
	}
}
