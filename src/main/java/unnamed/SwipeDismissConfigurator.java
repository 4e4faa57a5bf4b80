/*
 * Applies fixed settings to the given SwipeDismissBehavior during construction by assigning its e,
 * f and c fields.
 */
package unnamed;

import com.google.android.material.behavior.SwipeDismissBehavior;

public class SwipeDismissConfigurator {

  public SwipeDismissConfigurator(SwipeDismissBehavior<?> instance) {
    instance.e = SwipeDismissBehavior.C(0.0F, 0.1F, 1.0F);
    instance.f = SwipeDismissBehavior.C(0.0F, 0.6F, 1.0F);
    instance.c = 0;
  }
}
