/*
 * Presents a file path as a ContentSource. Each getInputStream call opens a new FileInputStream,
 * which the caller must close. getContentType hands the File to the shared
 * FileNamer.defaultInstance, installing a MimeTypeResolver there on first use.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileDataSource implements ContentSource {
	public File file = null;

	public FileDataSource(String path) {
		file = new File(path);
	}

	@Override
	public InputStream getInputStream() throws FileNotFoundException {
		return new FileInputStream(file);
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public String getContentType() {
		if (FileNamer.defaultInstance == null)
			FileNamer.defaultInstance = new MimeTypeResolver();
		return FileNamer.defaultInstance.resolveName(file);
	}
}
