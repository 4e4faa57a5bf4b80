/*
 * Reads and writes four-byte ints in little-endian order, lowest byte first, on top of
 * RandomAccessFile, whose own readInt and writeInt are big-endian.
 */
package unnamed;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class LittleEndianFile extends RandomAccessFile {

	public LittleEndianFile(String path, String mode)
	    throws FileNotFoundException {
		super(path, mode);
	}
	
	public int readLittleEndianInt() throws IOException {
		int b0 = read();
		int b1 = read();
		int b2 = read();
		int b3 = read();
		// A read() that hit end of file returned -1, making the OR negative.
		if ((b0 | b1 | b2 | b3) < 0)
			throw new EOFException();
	
		return (b3 << 24) + (b2 << 16) + (b1 << 8) + b0;
	}
	
	public void writeLittleEndianInt(int nb) throws IOException {
		write(nb & 0xFF);
		write((nb >>> 8) & 0xFF);
		write((nb >>> 16) & 0xFF);
		write((nb >>> 24) & 0xFF);
	}
}
