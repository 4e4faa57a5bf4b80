/*
 * Tints a view while it is pressed: touch-down sets downColor, and release or cancel restores
 * upColor.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

public final class ColorTouchListener implements View.OnTouchListener {
	
	public final long upColor;
	public final int downColor;
	
	public ColorTouchListener(long upColor, int downColor) {
		this.upColor = upColor;
		this.downColor = downColor;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent m) {
		switch (m.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Any negative upColor switches off both color changes.
				if (upColor > -1L) {
					view.setBackgroundColor(downColor);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (upColor > -1L) {
					view.setBackgroundColor((int) upColor);
				}
				break;
			default:
				return false;
		}
		// Returning false in every case leaves the event unconsumed, so the view still handles it
		// normally.
		return false;
	}
}
