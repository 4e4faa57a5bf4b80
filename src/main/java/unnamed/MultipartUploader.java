package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Posts files to a URL as one multipart/form-data request: the constructor opens the connection,
 * addFile writes one part per file, finish ends the body and returns the server's answer.
 */
public class MultipartUploader {
	public static final String CRLF = "\r\n";

	public final String boundary;
	public final String charset;
	public final HttpURLConnection connection;
	public final OutputStream output;

	public MultipartUploader(String requestUrl, String charset) throws IOException {
		this.charset = charset;
		boundary = "----MultipartBoundary" + System.currentTimeMillis();
		connection = (HttpURLConnection) new URL(requestUrl).openConnection();
		connection.setUseCaches(false);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		output = connection.getOutputStream();
	}

	/**
	 * Writes the file as a part of the form field with the given name.
	 */
	public void addFile(String fieldName, File file) throws IOException {
		String fileName = file.getName();
		String contentType = URLConnection.guessContentTypeFromName(fileName);
		if (contentType == null) contentType = "application/octet-stream";
		writeText("--" + boundary + CRLF);
		writeText("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + CRLF);
		writeText("Content-Type: " + contentType + CRLF);
		writeText("Content-Transfer-Encoding: binary" + CRLF);
		writeText(CRLF);
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				output.write(buf, 0, n);
			}
		}
		finally {
			in.close();
		}
		writeText(CRLF);
	}

	/**
	 * Ends the request and returns the response body (its lines joined). A status other than
	 * 200 throws an IOException.
	 */
	public String finish() throws IOException {
		writeText("--" + boundary + "--" + CRLF);
		output.flush();
		output.close();
		try {
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("Server returned status " + status);
			}
			StringBuilder response = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					response.append(line);
				}
			}
			finally {
				reader.close();
			}
			return response.toString();
		}
		finally {
			connection.disconnect();
		}
	}

	public final void writeText(String text) throws IOException {
		output.write(text.getBytes(charset));
	}
}
