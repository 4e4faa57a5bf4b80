/*
 * Reads text lines byte by byte from a wrapped stream, mapping each byte straight to one char and
 * reusing a growable buffer across calls.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class LineInputStream extends FilterInputStream {
    public char[] buffer = null;

    public LineInputStream(InputStream in) {
        super(in);
    }

    public String readLine() throws IOException {
        InputStream in = this.in;
        char[] localBuffer = this.buffer;

        if (localBuffer == null) {
            localBuffer = new char[128];
            this.buffer = localBuffer;
        }

        int c1;
        int i = localBuffer.length;
        int count = 0;
        // A line ends at \n, at \r or \r\r with an optional \n after it, or at end of stream; the
        // terminator is never part of the result.
        while ((c1 = in.read()) != -1 && (c1 != '\n')) {
            if (c1 == '\r') {
                int c2 = in.read();
                if (c2 == '\r') {
                    c2 = in.read();
                }
                // A byte after \r that is not part of the terminator is pushed back for the next
                // read; the stream is wrapped in a PushbackInputStream once and kept.
                if ((c2 != '\n') && (c2 != -1)) {
                    if (!(in instanceof PushbackInputStream)) {
                        this.in = new PushbackInputStream(in);
                        in = this.in;
                    }
                    ((PushbackInputStream)in).unread(c2);
                }
                break;
            } else {
                // i counts free slots; when they run out the buffer grows by 128, e.g. the 129th
                // char gives a 256-char buffer and i = 256 - 128 - 1 = 127.
                if (--i < 0) {
                    localBuffer = new char[count + 128];
                    System.arraycopy(this.buffer, 0, localBuffer, 0, count);
                    this.buffer = localBuffer;
                    i = localBuffer.length - count - 1;
                }
                localBuffer[count++] = (char)c1;

            }
        }

        // null only at end of stream with nothing read; an empty line gives "".
        if (c1 == -1 && count == 0) {
            return null;
        } else {
            return String.copyValueOf(localBuffer, 0, count);
        }
    }
}
