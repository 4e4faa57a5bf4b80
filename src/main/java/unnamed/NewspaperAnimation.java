package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Spins the view in from a tenth of its size, like a newspaper in an old film.
 */
public class NewspaperAnimation extends ViewAnimationBase {
	public NewspaperAnimation() {
		this.duration = 1000L;
	}

	@Override
	public void animateIn(View view) {
		this.animatorSet.playTogether(
			ObjectAnimator.ofFloat(view, "scaleX", new float[] { 0.1F, 0.5F, 1.0F }),
			ObjectAnimator.ofFloat(view, "scaleY", new float[] { 0.1F, 0.5F, 1.0F }),
			ObjectAnimator.ofFloat(view, "rotation", new float[] { 1080.0F, 720.0F, 0.0F }),
			ObjectAnimator.ofFloat(view, "alpha", new float[] { 0.0F, 1.0F, 1.0F }));
	}
}
