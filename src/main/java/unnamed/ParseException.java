package unnamed;

/**
 *  Parse error that can report the source string and the error position.
 */
public class ParseException extends javax.mail.internet.ParseException {
  public String sourceString = null;
  /**
   * -1 means no known position, and toString then omits it.
   */
  public int errorPosition = -1;
  
  public ParseException(String msg, String s) {
      super(msg);
      sourceString = s;
  }

  public ParseException(String msg, String s,int pos) {
    super(msg);
    sourceString = s;
    errorPosition=pos;
  }
	
  /**
  *  Returns a string representation of this object.
  */
  @Override
  public String toString() {
      // The result reads, for example, "msg in string ``1+'' at position 2". With no source
      // string, only the base text is returned.
      String s = super.toString();
      if (sourceString == null)
          return s;
      s = s + " in string ``" + sourceString + "''";
      if (errorPosition<0)
          return s;
      else
          return s + " at position " + errorPosition;
  }
}
