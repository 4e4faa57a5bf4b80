/*
 * Wraps a single string value; only the value argument is stored.
 */
package unnamed;

public class Token {
  public String value;

  public Token(String value, String kind) {
    this.value = value;
  }
}
