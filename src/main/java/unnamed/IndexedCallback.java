/*
 * Callback interface that takes an int position and an untyped value.
 */
package unnamed;

public interface IndexedCallback {
   void accept(int index, Object value);
}
