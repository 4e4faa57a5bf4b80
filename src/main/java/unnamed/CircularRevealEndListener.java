package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.transformation.FabTransformationBehavior;

public class CircularRevealEndListener extends AnimatorListenerAdapter {
	public final RevealWidget widget;

	public CircularRevealEndListener(FabTransformationBehavior fabTransformationBehavior, RevealWidget revealWidget) {
		this.widget = revealWidget;
	}

	@Override
	public void onAnimationEnd(Animator animator) {
		RevealWidget.RevealState revealState = this.widget.getRevealInfo();
		revealState.radius = Float.MAX_VALUE;
		this.widget.setRevealInfo(revealState);
	}
}
