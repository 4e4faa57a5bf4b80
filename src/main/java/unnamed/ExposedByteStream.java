package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream whose buffer can be read without copying: CamView compresses each
 * streamed frame into it and sends the first getCount() bytes of getBuffer().
 */
public class ExposedByteStream extends ByteArrayOutputStream {

	public byte[] getBuffer() {
		return buf;
	}

	public int getCount() {
		return count;
	}
}
