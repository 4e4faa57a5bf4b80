/*
 * Touch listener that paints a view's background with pressColor on press and with releaseColor on
 * release. It returns false every time, so the event still reaches the view's other handling, such
 * as clicks.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

public final class HighlightTouchListener implements View.OnTouchListener {
    // the color to set after releasing the touch
    public final long releaseColor;
    // the color to show on pressed state
    public final int pressColor;

    public HighlightTouchListener(long releaseColor, int pressColor) {
        this.releaseColor = releaseColor;
        this.pressColor = pressColor;
    }

    @Override public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A releaseColor of -1 or below turns off both colour changes.
                if (releaseColor > -1L) {
                    v.setBackgroundColor(pressColor);
                }
                return false;
            case MotionEvent.ACTION_UP:
                if (releaseColor > -1L) {
                    v.setBackgroundColor((int) releaseColor);
                }
                return false;
            default:
                return false;
        }
    }
}
