/*
 * Shows an overlay drawable on a circular-reveal view only while an animation runs: the drawable
 * is attached when the animation starts and cleared to null when it ends. The view and drawable
 * are fixed at construction.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.Drawable;

import android.support.design.circularreveal.CircularRevealWidget;
import android.support.design.transformation.FabTransformationBehavior;

public class RevealOverlayListener extends AnimatorListenerAdapter {
    public final Drawable overlayDrawable;
    public final CircularRevealWidget revealView;

    public RevealOverlayListener(FabTransformationBehavior fabTransformationBehavior, CircularRevealWidget revealView, Drawable overlayDrawable) {
        this.revealView = revealView;
        this.overlayDrawable = overlayDrawable;
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public void onAnimationEnd(Animator animation) {
        // Android also calls onAnimationEnd after a cancel, so the overlay is removed in that case
        // too.
        this.revealView.setCircularRevealOverlayDrawable(null);
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public void onAnimationStart(Animator animation) {
        this.revealView.setCircularRevealOverlayDrawable(this.overlayDrawable);
    }
}
