package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import com.sun.mail.util.ASCIIUtility;

public class QuotedPrintableInputStream extends FilterInputStream {
  public byte[] hexBuffer = new byte[2];
  public int pendingSpaces = 0;

  @Override
  public int available() throws IOException {
    return in.available();
  }

  @Override
  public boolean markSupported() {
    return false;
  }

  public QuotedPrintableInputStream(InputStream in) {
    // A pushback of 2 lets an invalid "=" escape return both following bytes to the stream.
    super(new PushbackInputStream(in, 2));
  }

  @Override
  public int read() throws IOException {
    // Extra spaces counted in a run are returned one per call.
    if (pendingSpaces > 0) {
      --pendingSpaces;
      return ' ';
    }

    int c = in.read();
    // A space run before CR, LF or end of input is dropped, e.g. "a  \r\n" reads as "a\r\n".
    // Otherwise all spaces are kept.
    if (c == (int) ' ') {
      while (true) {
        c = in.read();
        if (c != (int) ' ') {
          /*
           * here the following rules apply: (1) if we are reading 13, 10, or
           * -1 then the encoder skipped trailing whitespace so proceed
           * accordingly (2) otherwise store these extra space characters
           */
          if (c == 13 || c == 10 || c == -1) {
            pendingSpaces = 0; /* drop the trailing spaces */
          } else {
            ((PushbackInputStream) in).unread(c);
            c = ' ';
          }
          break;
        } else {
          ++pendingSpaces; /* return this space later */
        }
      }
      return c;
    }

    if (c == (int) '=') {
      /*
       * in the case of a relaxed encoder we need to check whether it
       * terminated the input inappropriately, or terminated after the soft
       * line break (=CRLF) which serves to adhere to row limits
       */
      c = in.read(); /* next character is either LF, CR, or hex digit */
      // A bare LF after "=" is also taken as a soft line break.
      if (c == 10) {
        /* unexpected newline decoded as soft line break */
        return read(); /* skip this and keep going */
      } else {
        if (c == 13) {
          int c2 = in.read(); /* next character is a LF */
          if (c2 != 10 && c2 != -1) {
            ((PushbackInputStream) in).unread(c2);
          }
          return read(); /* skip these and keep going */
        } else {
          // "=" at end of input ends the stream.
          if (c == -1) { /* char following is a hex char but missing */
            return -1;
          }
        }
      }
      hexBuffer[0] = (byte) c;
      int next = in.read();
      if (next == -1) {
        ((PushbackInputStream) in).unread(c);
        return (int) '=';
      }
      hexBuffer[1] = (byte) next;
      try {
        // For example, "=3D" decodes to 0x3D.
        return ASCIIUtility.parseInt(hexBuffer, 0, 2, 16);
      } catch (NumberFormatException e) {
        ((PushbackInputStream) in).unread(hexBuffer);
        // An invalid escape yields a literal "=", and its two bytes are read again.
        return (int) '=';
      }
    }

    return c;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    int c;
    int count = 0;


    while (count < length) {
      c = read();
      if (c != -1) {
        buffer[offset + count] = (byte) c;
        ++count;
      } else {
        if (count == 0) /* if count > 0 then we read other stuff first */ {
          // Returns -1 only when nothing was decoded before end of input.
          count = -1;
        }
        break;
      }
    }
    return count;
  }
}
