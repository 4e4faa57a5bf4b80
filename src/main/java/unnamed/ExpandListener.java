/*
 * When an animation ends, passes the host's j to setChecked on its c and then starts its p, so
 * both happen only after that animation finishes.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class ExpandListener extends AnimatorListenerAdapter {
    public final ExpandableWidget host;

    @Override
    public void onAnimationEnd(Animator animation) {
        this.host.c.setChecked(this.host.j);
        this.host.p.start();
    }

    public ExpandListener(ExpandableWidget host) {
        super();
        this.host = host;
    }
}
