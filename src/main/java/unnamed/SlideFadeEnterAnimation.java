/*
 * Adds a slide-down and fade-in entrance to the inherited animatorSet, with both playing together;
 * the set is not started here.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.util.DisplayMetrics;
import android.view.View;

public class SlideFadeEnterAnimation extends ViewAnimationBase {
    @Override
    public void animateIn(View viewToAnimate) {
        DisplayMetrics metrics = viewToAnimate.getContext().getResources().getDisplayMetrics();
        // This is 250 density-independent pixels: at density 2.0 the view starts at translationY
        // -500 and alpha 0.2.
        float px = 250 * metrics.density;
        ObjectAnimator slide = ObjectAnimator.ofFloat(viewToAnimate, "translationY", -px, 0);
        ObjectAnimator fade = ObjectAnimator.ofFloat(viewToAnimate, "alpha", 0.2f, 1.0f);
        this.animatorSet.playTogether(slide, fade);
    }
}
