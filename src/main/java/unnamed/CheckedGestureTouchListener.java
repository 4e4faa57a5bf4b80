/*
 * Forwards touch events to the gesture detector only while the touched view is checked; when it is
 * unchecked the touch is reported as unhandled, so the view processes it normally.
 */
package unnamed;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;

import com.google.android.material.timepicker.TimePickerView;

public class CheckedGestureTouchListener implements View.OnTouchListener {

  public final GestureDetector gestureDetector;

  public CheckedGestureTouchListener(
      TimePickerView timePickerView,
      GestureDetector gestureDetector) {
    this.gestureDetector = gestureDetector;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // The view must implement Checkable, or this cast throws ClassCastException.
    if (((Checkable) v).isChecked()) {
      return this.gestureDetector.onTouchEvent(event);
    } else {
      return false;
    }
  }
}
