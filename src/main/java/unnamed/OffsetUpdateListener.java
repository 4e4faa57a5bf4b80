/*
 * Feeds each frame of a value animation to the app bar behavior. On every update, the animator's
 * current value is passed to behavior.K together with the stored layout and app bar.
 */
package unnamed;

import android.animation.ValueAnimator;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class OffsetUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final AppBarLayout.BaseBehavior behavior;

    public final CoordinatorLayout layout;

    public final AppBarLayout appBarLayout;

    public OffsetUpdateListener(AppBarLayout.BaseBehavior baseBehavior, CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout) {
        this.behavior = baseBehavior;
        this.layout = coordinatorLayout;
        this.appBarLayout = appBarLayout;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The animator must produce Integer values, such as those from ValueAnimator.ofInt, or
        // this cast throws ClassCastException.
        this.behavior.K(this.layout, this.appBarLayout, (Integer) valueAnimator.getAnimatedValue());
    }
}
