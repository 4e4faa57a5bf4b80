// Stand-in for kellinwood.zipio.ZipOutput (kellinwood zip-signer's zipio library, which no registry
// serves): writes ZioEntry objects to a new zip file with java.util.zip. Only the members the
// project calls.
package kellinwood.zipio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipOutput {
	private final ZipOutputStream out;

	public ZipOutput(File file) throws FileNotFoundException {
		out = new ZipOutputStream(new FileOutputStream(file));
	}

	/** Adds the entry: a file entry (or a stored entry read from a zip) uncompressed, others deflated. */
	public void write(ZioEntry entry) throws IOException {
		byte[] data = entry.readAll();
		ZipEntry ze = new ZipEntry(entry.getName());
		if (entry.isStored()) {
			CRC32 crc = new CRC32();
			crc.update(data);
			ze.setMethod(ZipEntry.STORED);
			ze.setSize(data.length);
			ze.setCompressedSize(data.length);
			ze.setCrc(crc.getValue());
		} else {
			ze.setMethod(ZipEntry.DEFLATED);
		}
		out.putNextEntry(ze);
		out.write(data);
		out.closeEntry();
	}

	public void close() throws IOException {
		out.close();
	}
}
