/*
 * Shows the popup held by a DialogDelegateImpl and reveals its content view, fading it in when the
 * host asks for animation. The host's animator field is set for the length of the fade and set
 * back to null when it ends.
 */
package unnamed;

import android.view.View;

public class PopupShower implements Runnable {
    public final DialogDelegateImpl host;

    public PopupShower(DialogDelegateImpl dialogDelegateImpl) {
        this.host = dialogDelegateImpl;
    }
    @Override // java.lang.Runnable
    public void run() {
        this.host.popup.showAtLocation(this.host.contentView, 55, 0, 0);
        this.host.prepareShow();
        if (this.host.shouldAnimate()) {
            // Starting at alpha 0 keeps the content hidden until the listener makes it visible
            // when the animation starts.
            this.host.contentView.setAlpha(0.0f);
            this.host.animator = lb.b(this.host.contentView);
            this.host.animator.a(1.0f);
            ViewAnimatorListener listener = new ViewAnimatorListener() {
                @Override
                public void onAnimationStart(View view) {
                    PopupShower.this.host.contentView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(View view) {
                    PopupShower.this.host.contentView.setAlpha(1.0f);
                    PopupShower.this.host.animator.d(null);
                    PopupShower.this.host.animator = null;
                }
            };
            // Attach the listener only while the animated view is still alive
            View view = this.host.animator.a.get();
            if (view != null) {
                this.host.animator.e(view, listener);
            }
            return;
        }
        // Without animation the view is shown at once at full opacity.
        this.host.contentView.setAlpha(1.0f);
        this.host.contentView.setVisibility(View.VISIBLE);
    }
}
