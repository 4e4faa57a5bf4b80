/*
 * Holds one static counter shared by every user of the class.
 */
package unnamed;

public class Holder {

  public static int count;

}
