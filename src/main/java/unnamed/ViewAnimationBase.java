package unnamed;

import android.animation.AnimatorSet;
import android.view.View;

/**
 * Base of the named view effects played by ViewTransition. A subclass fills animatorSet in
 * animateIn(View); ViewTransition then sets the duration, adds the end listener and starts it.
 */
public abstract class ViewAnimationBase {
	public AnimatorSet animatorSet = new AnimatorSet();
	public long duration = 500;
	public Callback callback;

	/** Marks the object that is told when the effect ends (a ViewTransition). */
	public interface Callback {
	}

	public abstract void animateIn(View view);
}
