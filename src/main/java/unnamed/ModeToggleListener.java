package unnamed;

import android.view.View;

/** A {@link View.OnClickListener} that toggles the date picker between the day selection and the
 * year selection. */
public class ModeToggleListener implements View.OnClickListener {
  public final DatePicker picker;

  public ModeToggleListener(DatePicker picker) {
    this.picker = picker;
  }

  @Override
  public void onClick(View v) {
    if (picker.currentMode == DatePicker.Mode.YEAR) {
      picker.setSelectionMode(DatePicker.Mode.DAY);
    } else if (picker.currentMode == DatePicker.Mode.DAY) {
      picker.setSelectionMode(DatePicker.Mode.YEAR);
    }
  }

}
