/*
 * A character classifier that recognises nothing: it has no keywords and no operator characters,
 * and every escape, delimiter and comment-start test answers false. isPlainText reports true, so
 * text passes through unclassified.
 */
package unnamed;

public class NothingCharMatcher extends CharPredicate {

  /**
   * This class never assigns INSTANCE, so it stays null until other code sets it.
   */
  public static CharPredicate INSTANCE;
  public static final char[] EMPTY_CHARS;
  public static final String[] EMPTY_STRINGS = new String[0];

  static {
    EMPTY_CHARS = new char[0];
  }

  public NothingCharMatcher() {
    this.setKeywords(EMPTY_STRINGS);
    this.operators = this.buildCharSet(EMPTY_CHARS);
  }

  public boolean isEscapeChar(char ch) {
    return false;
  }

  public boolean isLineCommentStart(char ch) {
    return false;
  }

  public boolean isStringDelimiter(char ch) {
    return false;
  }

  public boolean isCharDelimiter(char ch) {
    return false;
  }

  public boolean isLineCommentStart(char ch, char ch2) {
    return false;
  }

  public boolean isBlockCommentStart(char ch, char ch2) {
    return false;
  }

  public boolean isBlockCommentEnd(char ch, char ch2) {
    return false;
  }

  public boolean isPlainText() {
    return true;
  }
}
