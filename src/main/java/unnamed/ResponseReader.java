/*
 * Base for response readers; it holds a console request logger and provides readAll, which drains
 * a stream into one byte array.
 */
package unnamed;

import com.turbomanage.httpclient.ConsoleRequestLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class ResponseReader {

   public final ConsoleRequestLogger logger;

   public byte[] readAll(InputStream input) throws IOException {

      byte[] buf = new byte[16384];
      int n;
      ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();

      // Reads in 16 KB chunks until read returns -1. Only the first n bytes of each chunk are
      // copied, and the stream is left open for the caller.
      for (; (n = input.read(buf)) != -1; ) {
         byteOutputStream.write(buf, 0, n);
      }

      byteOutputStream.flush();
      return byteOutputStream.toByteArray();
   }

   public ResponseReader() {
      this.logger = new ConsoleRequestLogger();
   }

}
