package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Fades the view out; it stays in the layout, transparent.
 */
public class FadeOutAnimation extends ViewAnimationBase {
	@Override
	public void animateIn(View view) {
		this.animatorSet.playTogether(
			ObjectAnimator.ofFloat(view, "alpha", new float[] { 1.0F, 0.0F }));
	}
}
