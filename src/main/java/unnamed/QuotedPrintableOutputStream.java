/*
 * Encodes bytes in quoted-printable form onto a wrapped stream. writeEncoded emits a byte either
 * as-is or as '=' plus two uppercase hex digits, and tracks the current column so that a soft line
 * break of '=' CR LF is inserted before a line would pass the limit. The byte-array writes pass
 * each byte to write(int), and flush and close go straight to the wrapped stream.
 */
package unnamed;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class QuotedPrintableOutputStream extends FilterOutputStream
{
   public int column = 0;
   /**
    * Stored one below the constructor's limit so the '=' of a soft break still fits; with 76
    * passed in, a line carries at most 75 characters before that '='.
    */
   public int maxLineLength;

   public static final char[] HEX_DIGITS
         = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
             'A', 'B', 'C', 'D', 'E', 'F' };

   public QuotedPrintableOutputStream(OutputStream out, int maxLineLength)
   {
      super(out);
      // leave space for soft line break
      this.maxLineLength = maxLineLength - 1;
   }

   public void write(int c)
   {
      throw null;
   }

   public void write(byte[] b)
   {
      write(b, 0, b.length);
   }

   public void write(byte[] b, int off, int len)
   {
      for (int i = 0; i < len; i++)
         write(b[off + i]);
   }

   public void writeEncoded(int b, boolean encode) throws IOException
   {
      if (encode)
      {
         column += 3;
         if (column > maxLineLength)
         {
            out.write('=');
            out.write(0x0D);
            out.write(0x0A);
            // column was advanced before the check, so after a break it restarts at 3, the width
            // of the escape written on the new line.
            column = 3;
         }
         out.write('=');
         // b >> 4 indexes the table, so b must lie in 0..255; e.g. 0xA9 is written as '=', 'A',
         // '9'.
         out.write(HEX_DIGITS[b >> 4]);
         b = HEX_DIGITS[b & 0xF];
      }
      else
      {
         column++;
         if (column > maxLineLength)
         {
            out.write('=');
            out.write(0x0D);
            out.write(0x0A);
            column = 1;
         }
      }
      out.write(b);
   }

   public void flush() throws IOException
   {
      out.flush();
   }

   public void close() throws IOException
   {
      out.close();
   }
}
