/*
 * Keeps a list of state sets paired with animators and tracks which animator is running. Each
 * added animator gets the one shared end listener, which clears runningAnimator when the animator
 * it holds finishes.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import java.util.ArrayList;

public final class StateAnimatorController {
    public final Animator.AnimatorListener animatorEndListener;
    public final ArrayList<StateAnimatorEntry> entries;
    public ValueAnimator runningAnimator;
    public StateAnimatorEntry currentEntry;

    public
    StateAnimatorController() {
        this.entries = new ArrayList<>();
        this.currentEntry = null;
        this.runningAnimator = null;
        this.animatorEndListener = new AnimatorListenerAdapter() {
            @Override
            public
            void onAnimationEnd(final Animator animator) {
                // Clears the field only when the ending animator is the one recorded, so an
                // earlier animator that ends late cannot wipe out a newer one.
                if (StateAnimatorController.this.runningAnimator == animator) {
                    StateAnimatorController.this.runningAnimator = null;
                }
            }
        };
    }

    public
    void addAnimator(final int[] specs, final ValueAnimator animator) {
        final StateAnimatorEntry entry = new StateAnimatorEntry(specs, animator);
        animator.addListener(this.animatorEndListener);
        // Entries keep insertion order, and duplicates are not rejected.
        this.entries.add(entry);
    }

    public
    static class StateAnimatorEntry {
        public final ValueAnimator animator;
        public final int[] stateSet;

        public
        StateAnimatorEntry(final int[] stateSet, final ValueAnimator animator) {
            this.stateSet = stateSet;
            this.animator = animator;
        }
    }
}
