/*
 * Adapts font-request results into a single listener callback: a retrieved typeface is passed on,
 * and a failed request falls back to the typeface given at construction. Once cancelled is true,
 * both outcomes are ignored.
 */
package unnamed;

import android.graphics.Typeface;

public final class TypefaceCallbackWrapper extends FontRequestCallback {
  /**
   * Set by the caller to suppress any later delivery; nothing in this class resets it.
   */
  public boolean cancelled;

  public final TypefaceReadyListener callback;

  public final Typeface typeface;

  public TypefaceCallbackWrapper(
      TypefaceReadyListener callback,
      Typeface typeface) {
    this.typeface = typeface;
    this.callback = callback;
  }

  @Override
  public final void onTypefaceRequestFailed(int reason) {
    if (!this.cancelled) {
      this.callback.onTypefaceReady(this.typeface);
    }
  }

  @Override
  public void onTypefaceRetrieved(Typeface typeface, boolean fontWasSynchronouslyRetrieved) {
    if (!this.cancelled) {
      this.callback.onTypefaceReady(typeface);
    }
  }

  public interface TypefaceReadyListener {

    void onTypefaceReady(Typeface typeface);
  }
}
