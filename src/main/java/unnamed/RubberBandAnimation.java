package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Stretches the view wide and flat, then tall and thin, settling back to its own size.
 */
public class RubberBandAnimation extends ViewAnimationBase {
	public RubberBandAnimation() {
		this.duration = 1000L;
	}

	@Override
	public void animateIn(View view) {
		this.animatorSet.playTogether(
			ObjectAnimator.ofFloat(view, "scaleX", new float[] { 1.0F, 1.25F, 0.75F, 1.15F, 1.0F }),
			ObjectAnimator.ofFloat(view, "scaleY", new float[] { 1.0F, 0.75F, 1.25F, 0.85F, 1.0F }));
	}
}
