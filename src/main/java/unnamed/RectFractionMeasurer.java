/*
 * Returns a float value computed from a given drawing rectangle.
 */
package unnamed;

import android.graphics.RectF;

public interface RectFractionMeasurer {
  float measureRect(RectF drawingRect);
}
