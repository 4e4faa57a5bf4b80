/*
 * Handles link taps as LinkMovementMethod does, except that an exception thrown while handling the
 * touch is logged and the event is reported as consumed.
 */
package unnamed;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

public class SafeLinkMovementMethod extends LinkMovementMethod {

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		try {
			return super.onTouchEvent(widget, buffer, event);
		} catch (Exception e) {
			Log.e("Nxt", "Could not load link", e);
		}
		return true;
	}
}
