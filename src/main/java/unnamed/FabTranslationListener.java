/*
 * On every animation start, forwards the start to the bar's p0 listener, then moves the button
 * returned by bar.D() horizontally to the offset BottomAppBar.x gives for the bar.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FabTranslationListener extends AnimatorListenerAdapter {
    public final BottomAppBar bar;

    @Override
    public void onAnimationStart(Animator animator) {
        bar.p0.onAnimationStart(animator);

        FloatingActionButton floatingActionButton = bar.D();
        // When the bar returns no button, only the forwarding happens.
        if (floatingActionButton != null) {
            floatingActionButton.setTranslationX(BottomAppBar.x(bar));
        }
    }

    public FabTranslationListener(BottomAppBar bar) {
        this.bar = bar;
    }

}
