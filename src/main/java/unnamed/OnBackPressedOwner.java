/*
 * Lets an implementer expose the AndroidX dispatcher that handles back presses.
 */
package unnamed;

import androidx.activity.OnBackPressedDispatcher;

public interface OnBackPressedOwner extends BackPressedHost {

    OnBackPressedDispatcher getOnBackPressedDispatcher();
}
