package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Flips the view up into place, hinged on its bottom edge.
 */
public class FlipFromBottomAnimation extends ViewAnimationBase {
	@Override
	public void animateIn(final View view) {
		view.setPivotX(view.getWidth() / 2.0F);
		view.setPivotY(view.getHeight());
		this.animatorSet.playTogether(
			ObjectAnimator.ofFloat(view, "rotationX", new float[] { 90.0F, 0.0F }),
			ObjectAnimator.ofFloat(view, "alpha", new float[] { 0.25F, 1.0F }));
		// The pivot goes back to the centre at the end, where the other effects expect it.
		this.animatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setPivotX(view.getWidth() / 2.0F);
				view.setPivotY(view.getHeight() / 2.0F);
			}
		});
	}
}
