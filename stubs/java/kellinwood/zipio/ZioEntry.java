// Stand-in for kellinwood.zipio.ZioEntry (kellinwood zip-signer's zipio library, which no registry
// serves): one zip entry, built from bytes written to it, from a file stored as is, or read from a
// ZipInput. Only the members the project calls; the work is done with java.util.zip.
package kellinwood.zipio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZioEntry {
	private final String name;
	// Set for an entry written by the caller: its bytes are compressed when written.
	private ByteArrayOutputStream written;
	// Set for an entry made from a file: its bytes are stored uncompressed.
	private String sourceFile;
	// Set for an entry read from a ZipInput.
	private ZipFile zipFile;
	private ZipEntry zipEntry;

	/** A new entry whose content is written to getOutputStream(). */
	public ZioEntry(String name) {
		this.name = name;
	}

	/** A new entry holding the named file, stored without compression. */
	public ZioEntry(String name, String sourceDataFile) {
		this.name = name;
		this.sourceFile = sourceDataFile;
	}

	ZioEntry(ZipFile zipFile, ZipEntry zipEntry) {
		this.name = zipEntry.getName();
		this.zipFile = zipFile;
		this.zipEntry = zipEntry;
	}

	public String getName() {
		return name;
	}

	/** The stream the content of a new entry is written to; a later call starts the content again. */
	public OutputStream getOutputStream() {
		written = new ByteArrayOutputStream();
		return written;
	}

	/** The uncompressed content. */
	public InputStream getInputStream() throws IOException {
		if (zipEntry != null) {
			return zipFile.getInputStream(zipEntry);
		}
		if (sourceFile != null) {
			return new FileInputStream(sourceFile);
		}
		return new ByteArrayInputStream(written != null ? written.toByteArray() : new byte[0]);
	}

	boolean isStored() {
		if (zipEntry != null) {
			return zipEntry.getMethod() == ZipEntry.STORED;
		}
		return sourceFile != null;
	}

	byte[] readAll() throws IOException {
		InputStream in = getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
