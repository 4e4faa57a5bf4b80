/*
 * Declares how a result code and returned Intent become a typed output.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Intent;

public abstract class ResultContract<I, O> {
    @SuppressLint("UnknownNullness")
    public abstract O parseResult(int resultCode, Intent intent);
}
