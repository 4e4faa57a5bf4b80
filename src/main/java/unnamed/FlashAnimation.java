package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Blinks the view twice: the alpha drops to 0 and back two times.
 */
public class FlashAnimation extends ViewAnimationBase {
	public FlashAnimation() {
		this.duration = 1000L;
	}

	@Override
	public void animateIn(View view) {
		this.animatorSet.playTogether(
			ObjectAnimator.ofFloat(view, "alpha", new float[] { 1.0F, 0.0F, 1.0F, 0.0F, 1.0F }));
	}
}
