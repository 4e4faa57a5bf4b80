/*
 * One-shot attach listener: the first time the view is attached, it removes itself and asks the
 * view to reapply window insets, and detaching does nothing.
 */
package unnamed;

import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public final class InsetsReapplier implements View.OnAttachStateChangeListener {
	@Override
	public void onViewAttachedToWindow(View view) {
		view.removeOnAttachStateChangeListener(this);
		AtomicInteger counter = SharedCounters.counter;
		view.requestApplyInsets();
	}

	@Override
	public void onViewDetachedFromWindow(View view) {}
}
