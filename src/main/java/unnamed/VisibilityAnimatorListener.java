/*
 * Tracks a show or hide animation for an ar owner: at start it calls the owner's y.b with 0, sets
 * u to 1 and stores the animator in o, and at end it clears u and o. The cancelled flag, set by
 * onAnimationCancel, makes the end step skip the final y.b call and the listener notification.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.internal.VisibilityAwareImageButton;

public class VisibilityAnimatorListener extends AnimatorListenerAdapter {

    public boolean cancelled;
    public final ar owner;
    public final boolean makeVisible;
    public final ar.f listener;

    @Override
    public void onAnimationCancel(Animator animation) {
        cancelled = true;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        ar extendableImpl = owner;
        extendableImpl.u = 0;
        extendableImpl.o = null;
        // Android calls onAnimationEnd after onAnimationCancel, so u and o are cleared even on a
        // cancel.
        if (!cancelled) {
            VisibilityAwareImageButton from = extendableImpl.y;
            boolean makeVisible = this.makeVisible;
            from.b(makeVisible ? 8 : 4, makeVisible);
            ar.f visibilityListener = this.listener;
            if (visibilityListener != null) {
                // The listener must be a FabListenerHolder or the cast throws; its helper's
                // onHidden is called with the holder's button.
                FabListenerHelper helper = ((FabListenerHolder) visibilityListener).listener;
                helper.onHidden(((FabListenerHolder) visibilityListener).button);
            }
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {
        this.owner.y.b(0, this.makeVisible);
        ar extendableImpl = this.owner;
        extendableImpl.u = 1;
        extendableImpl.o = animator;
        // Reset so a reused listener does not carry a cancel over from an earlier run.
        this.cancelled = false;
    }

    public VisibilityAnimatorListener(ar extendableImpl, boolean makeVisible, ar.f visibilityListener) {
        this.owner = extendableImpl;
        this.makeVisible = makeVisible;
        this.listener = visibilityListener;
    }

}
