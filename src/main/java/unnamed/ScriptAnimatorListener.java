/*
 * Reports animation ends to a script. When the owner's ViewTransition has a callback name,
 * onAnimationEnd sends that name, called with the animation name, to the transition's script; the
 * other events send nothing.
 */
package unnamed;

import android.animation.Animator;

import java.util.Objects;

public class ScriptAnimatorListener implements Animator.AnimatorListener {
    public final ViewAnimationBase owner;
    /**
     * These handlers only check that owner.callback is a non-null ViewTransition.
     */
    @Override
    public void onAnimationCancel(Animator animator) {
        Objects.requireNonNull((ViewTransition) this.owner.callback);
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // A callback that is not a ViewTransition throws ClassCastException here, and a null one
        // throws NullPointerException on the field read.
        ViewTransition viewTransition = (ViewTransition) this.owner.callback;
        if (viewTransition.callback != null) {
            // The text carries a backslash before each double quote: the callback done with the
            // name fade gives done(\"fade\").
            viewTransition.script.OnEvent(viewTransition.callback + "(\\\"" + viewTransition.animationName + "\\\")");
        }
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
        Objects.requireNonNull((ViewTransition) this.owner.callback);
    }

    @Override
    public void onAnimationStart(Animator animator) {
        Objects.requireNonNull((ViewTransition) this.owner.callback);
    }

    public ScriptAnimatorListener(ViewAnimationBase viewAnimationBase) {
        this.owner = viewAnimationBase;
    }
}
