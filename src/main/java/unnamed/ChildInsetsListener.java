/*
 * Declares one callback that receives an insets object and a boolean flag.
 */
package unnamed;

public interface ChildInsetsListener {
  void setChildInsets(Object insets, boolean top);
}
