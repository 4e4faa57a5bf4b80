/*
 * Builds a table from file extension to MimeType out of mime.types-style text, read either from a
 * caller's stream as ISO-8859-1 or from a file path. readLines joins each line ending in a
 * backslash with the next line and hands each joined line to parseLine. parseLine accepts either a
 * type followed by extensions or key=value pairs. Each put replaces any entry for the same
 * extension, so the last line naming an extension wins.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Loads MIME types from a table.
 */
public class MimeTypeLoader
{
	public Hashtable types = new Hashtable();
	public String filePath = null;

    /**
     * Load data from an opened compatible stream
     */
	public MimeTypeLoader(InputStream stream) throws IOException
	{
		// The stream is not closed here; closing it stays with the caller.
		BufferedReader rd = new BufferedReader(new InputStreamReader(stream, "iso-8859-1"));
		readLines(rd);
	}

	/**
	 * Load data from a compatible .mime.types file.
	 */
	public MimeTypeLoader(String path) throws IOException
	{
		filePath = path;

		File file = new File(filePath);
		FileReader filereader = new FileReader(file);

		try {
			BufferedReader rd = new BufferedReader(filereader);
			readLines(rd);
		} finally {
			try {
				filereader.close();
			} catch (IOException e1) {}
		}
	}

	public final void readLines(BufferedReader rd) throws IOException
	{
		String original = null;
		while (true) {
			String line = rd.readLine();
			if (line == null)
				break;

			if (original != null) {
				// Joins a continued line: "text/plain txt \" followed by "log" keeps the space
				// before the dropped backslash and yields "text/plain txt log".
				line = new StringBuilder(original).append(line).toString();
				original = null;
			}

			int l = line.length();

			if (line.length() <= 0 || line.charAt(l - 1) != '\\') {
				parseLine(line);
			} else {
				original = line.substring(0, l - 1);
			}
		}

		// A backslash on the last line has no following line, so the pending text is parsed as it
		// stands.
		if (original != null) {
			parseLine(original);
		}
	}

	public final void parseLine(String line)
	{
		line = line.trim();
		if (line.length() == 0)
			return;

		if (line.charAt(0) == '#')
			return;

		if (line.indexOf('=') > 0) {
			MimeTokenizer tk = new MimeTokenizer(line);
			String type = null;

			while (tk.hasNext()) {
				String key = tk.next();
				String val = null;

				// A key not followed by "=" and a value rejects the rest of the line, but
				// extensions put by earlier pairs of that line remain.
				if (tk.hasNext() && tk.next().equals("=") && tk.hasNext())
					val = tk.next();

				if (val == null) {
					if (DebugLogger.isLoggable())
						DebugLogger.log("Bad .mime.types entry: " + line);
					return;
				}

				if (key.equals("type")) {
					type = val;
				} else if (key.equals("exts")) {
					StringTokenizer st = new StringTokenizer(val, ",");
					while (st.hasMoreTokens()) {
						val = st.nextToken();

						MimeType entry = new MimeType(type, val);
						types.put(val, entry);

						if (DebugLogger.isLoggable())
							DebugLogger.log("Added: " + entry.toString());
					}
				}
			}
		} else {
			// A line holding only a type adds nothing, since the loop below finds no extension
			// tokens.
			StringTokenizer tokenizer = new StringTokenizer(line);
			if (tokenizer.countTokens() == 0)
				return;

			// The first token is the type
			String type = tokenizer.nextToken();
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				MimeType entry = new MimeType(type, token);
				types.put(token, entry);

				if (DebugLogger.isLoggable())
					DebugLogger.log("Added: " + entry.toString());
			}
		}
	}
}
