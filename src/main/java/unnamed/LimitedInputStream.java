/*
 * Counts the bytes passing through both read methods and calls onLimitExceeded once the running
 * total goes past limit. For limit 10, a read of 8 and then a read of 4 bring bytesRead to 12 and
 * call onLimitExceeded(10, 12); the bytes of that read are already in the buffer. End of stream
 * (-1) and empty reads add nothing.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.util.Closeable;

public abstract class LimitedInputStream extends FilterInputStream implements Closeable {

    public final long limit;

    public long bytesRead = 0;

    public boolean closed = false;

    public LimitedInputStream(final InputStream inputStream, final long maxSize) {
        super(inputStream);
        limit = maxSize;
    }

    public abstract void onLimitExceeded(long limit, long actualSize) throws IOException;

    @Override
    public boolean isClosed() { return closed; }

    @Override
    public int read(final byte[] buffer, final int pos, final int count) throws IOException {
        int numRead = super.read(buffer, pos, count);
        if (numRead > 0) {
            bytesRead += numRead;
            if (bytesRead > limit) {
                onLimitExceeded(limit, bytesRead);
                throw null;
            }
        }
        return numRead;
    }

    @Override
    public int read() throws IOException {
        int value = super.read();
        if (value != -1) {
            bytesRead++;
            if (bytesRead > limit) {
                onLimitExceeded(limit, bytesRead);
                throw null;
            }
        }
        return value;
    }

	@Override
	public void close() throws IOException {
		// closed is set before delegating, so isClosed reports true even if the wrapped stream's
		// close throws.
		closed=true;
		super.close();		
	}
}
