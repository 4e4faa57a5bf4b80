/*
 * Adds one alpha animation, from 0 to 1, to the shared animator set, so the view fades from
 * transparent to opaque.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Fades the view in.
 */
public class FadeInAnimation extends ViewAnimationBase {
	@Override
	public void animateIn(View view) {
		this.animatorSet.playTogether(
			ObjectAnimator.ofFloat(view, "alpha", new float[] { 0.0F, 1.0F }));
	}
}
