// Stand-in for kellinwood.zipio.ZipInput (kellinwood zip-signer's zipio library, which no registry
// serves): reads the entries of a zip file with java.util.zip. Only the members the project calls.
package kellinwood.zipio;

import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipInput {
	private final ZipFile zipFile;
	private final Map<String, ZioEntry> entries = new LinkedHashMap<String, ZioEntry>();

	private ZipInput(String filename) throws IOException {
		zipFile = new ZipFile(filename);
		Enumeration<? extends ZipEntry> e = zipFile.entries();
		while (e.hasMoreElements()) {
			ZipEntry ze = e.nextElement();
			entries.put(ze.getName(), new ZioEntry(zipFile, ze));
		}
	}

	/** Opens the zip file and reads its list of entries. */
	public static ZipInput read(String filename) throws IOException {
		return new ZipInput(filename);
	}

	/** Entries by full name, in the order the zip holds them. */
	public Map<String, ZioEntry> getEntries() {
		return entries;
	}

	/** The entry with the given full name, or null. */
	public ZioEntry getEntry(String name) {
		return entries.get(name);
	}

	/**
	 * The names directly inside the given folder of the zip, relative to it: files by name,
	 * sub-folders by name with a trailing "/".
	 */
	public Collection<String> list(String path) {
		String dir = path.endsWith("/") ? path : path + "/";
		Set<String> names = new LinkedHashSet<String>();
		for (String name : entries.keySet()) {
			if (name.startsWith(dir) && name.length() > dir.length()) {
				int slash = name.indexOf('/', dir.length());
				names.add(slash == -1 ? name.substring(dir.length()) : name.substring(dir.length(), slash + 1));
			}
		}
		return names;
	}

	public void close() throws IOException {
		zipFile.close();
	}
}
