package unnamed;

import android.animation.ObjectAnimator;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Shakes the view up and down with a shrinking swing (25 dp at first), ending where it started.
 */
public class ShakeVerticalAnimation extends ViewAnimationBase {
	public ShakeVerticalAnimation() {
		this.duration = 1000L;
	}

	@Override
	public void animateIn(View view) {
		DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
		float dp = metrics.density;
		this.animatorSet.playTogether(
			ObjectAnimator.ofFloat(view, "translationY", new float[] { 0.0F, 25.0F * dp, -25.0F * dp, 25.0F * dp, -25.0F * dp, 15.0F * dp, -15.0F * dp, 6.0F * dp, -6.0F * dp, 0.0F }));
	}
}
