/*
 * Captures the host view's overlay once at construction so it can be passed around as an
 * OverlayHolder.
 */
package unnamed;

import android.view.View;
import android.view.ViewOverlay;

public class OverlayWrapper implements OverlayHolder {

  public final ViewOverlay overlay;

  public OverlayWrapper(View host) {
    this.overlay = host.getOverlay();
  }
}
