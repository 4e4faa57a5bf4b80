/*
 * Exit animation that shrinks a view while sliding it left past its own width, fading it out only
 * over the second half.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;

public class ExitAnimation extends ViewAnimationBase {

    public ExitAnimation() {
        this.duration = 1_000;
    }

    @Override
    public void animateIn(View target) {
        // A measure spec of 0 means UNSPECIFIED with no size, so the view reports its natural
        // width even before layout; that width sets how far it slides.
        int unspecified = 0;
        target.measure(unspecified, unspecified);
        int width = target.getMeasuredWidth();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(target, "alpha", 1f, 1f, 0f),
                ObjectAnimator.ofFloat(target, "scaleX", 1f, 0.475f, 0.1f),
                ObjectAnimator.ofFloat(target, "scaleY", 1f, 0.475f, 0.1f),
                ObjectAnimator.ofFloat(target, "translationX", 0f, 42f, -width)
        );

    }
}
