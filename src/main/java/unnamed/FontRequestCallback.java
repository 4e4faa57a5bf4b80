/*
 * Receives the outcome of a typeface request: either a failure reason code or the loaded Typeface.
 */
package unnamed;

import android.graphics.Typeface;

public abstract class FontRequestCallback {
    public abstract void onTypefaceRequestFailed(int reason);

    public abstract void onTypefaceRetrieved(Typeface typeface, boolean fontWasSynchronouslyRetrieved);
}
