/*
 * When the animation ends, reads the widget's reveal info, sets its radius to Float.MAX_VALUE and
 * passes the info back through setRevealInfo, so the reveal finishes at an unbounded radius.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import android.support.design.circularreveal.CircularRevealWidget;
import android.support.design.transformation.FabTransformationBehavior;

public class CircularRevealEndListener extends AnimatorListenerAdapter {
	public final CircularRevealWidget widget;

	public CircularRevealEndListener(FabTransformationBehavior fabTransformationBehavior, CircularRevealWidget revealWidget) {
		this.widget = revealWidget;
	}

	@Override
	public void onAnimationEnd(Animator animator) {
		CircularRevealWidget.RevealInfo revealState = this.widget.getRevealInfo();
		revealState.radius = Float.MAX_VALUE;
		this.widget.setRevealInfo(revealState);
	}
}
