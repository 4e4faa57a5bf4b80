/*
 * When the autocomplete dropdown closes, marks the owner's popup as dismissed, stamps the time in
 * wall-clock milliseconds and collapses the owner.
 */
package unnamed;

import android.widget.AutoCompleteTextView;

public class DropdownDismissListener implements AutoCompleteTextView.OnDismissListener {
    public final ExpandableWidget owner;

    public DropdownDismissListener(ExpandableWidget owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss() {
        owner.popupDismissed = true;
        owner.popupDismissedAt = System.currentTimeMillis();
        ExpandableWidget.setExpanded(owner, false);
    }
}
