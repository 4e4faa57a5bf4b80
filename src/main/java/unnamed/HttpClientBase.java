/*
 * Sends one HTTP request per execute call over HttpURLConnection and turns the reply into an
 * HttpResponse. execute opens a connection for baseUrl plus a path, applies timeouts, method flags
 * and headers, connects, writes the body when the method allows output, then reads the body with
 * bodyReader; any failure falls back to reading the error stream. Subclasses share baseUrl,
 * headers, timeouts, logger and the connected flag, which reflects only the most recent call.
 */
package unnamed;

import com.turbomanage.httpclient.ConsoleRequestLogger;
import com.turbomanage.httpclient.HttpMethod;
import com.turbomanage.httpclient.HttpRequestException;
import com.turbomanage.httpclient.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public abstract class HttpClientBase {
    /**
     * Reads a whole response or error stream into the body kept in HttpResponse. If it is null,
     * openConnection2 throws before a connection exists, so execute reports an
     * HttpRequestException with no response.
     */
    public final ResponseReader bodyReader;
    public String baseUrl = "";
    public ConsoleRequestLogger logger = new ConsoleRequestLogger();
    /**
     * Sorted by key and applied after prepareConnection, so an entry named Content-Type or
     * Accept-Charset replaces the value set there.
     */
    public Map<String, String> headers = new TreeMap<>();
    /**
     * False from the start of each execute until connect succeeds.
     */
    public boolean connected;
    /**
     * Both timeouts are in milliseconds and are applied to every connection in prepareConnection.
     */
    public int connectTimeout = 2000;
    public int readTimeout = 8000;

    public HttpClientBase(String baseUrl, ResponseReader bodyReader) {
        this.baseUrl = baseUrl;
        this.bodyReader = bodyReader;
    }

    /**
     * Any failure first tries to read the error stream. If that read throws, the result is an
     * HttpRequestException with no response. A status of 0 or less throws with the response attached. Any
     * other error status, such as 404, is returned rather than thrown. The connection is always
     * disconnected.
     */
    public HttpResponse execute(String contentPath, HttpMethod method, String contentType, byte[] body) throws HttpRequestException {
        HttpResponse response = null;
        HttpURLConnection conn = null;
        try {
            this.connected = false;
            conn = openConnection2(contentPath);
            prepareConnection(conn, method, contentType);
            applyHeaders(conn);
            if (this.logger.isLoggingEnabled()) {
                this.logger.logRequest(conn, body);
            }
            // Logging happens before connect, so it sees the request exactly as prepared.
            conn.connect();
            this.connected = true;
            // A body is sent only when the method enables output; a body passed for a method
            // without output is not written.
            if (conn.getDoOutput() && body != null) {
                writeBody(conn, body);
            }
            if (conn.getDoInput()) {
                // For status codes of 400 and above HttpURLConnection.getInputStream throws
                // IOException, which leads into the catch block and the error-stream read.
                response = readResponse(conn);
            } else {
                // Methods without input still yield a response, with a null body.
                response = new HttpResponse(conn, null);
            }
            return response;
        } catch (Exception e) {
            try {
                response = readErrorResponse(conn);
            } catch (Exception ex) {
                e.printStackTrace();
                throw new HttpRequestException(e, (HttpResponse) null);
            }
            if (response.getStatus() <= 0) {
                throw new HttpRequestException(e, response);
            }
            return response;
        } finally {
            // Runs on every path, logging a null response when the request failed before any
            // response was read.
            if (this.logger.isLoggingEnabled()) {
                this.logger.logResponse(response);
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * A malformed URL becomes an IllegalArgumentException naming the full URL. Inside execute it
     * ends as an HttpRequestException with no response, because conn is still null at that point.
     */
    public HttpURLConnection openConnection2(String url) throws IOException {
        String fullUrl = this.baseUrl + url;
        try {
            new URL(fullUrl);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(fullUrl + " is not a valid URL", e);
        }
        Objects.requireNonNull(this.bodyReader);
        return (HttpURLConnection) new URL(fullUrl).openConnection();
    }

    public final void applyHeaders(HttpURLConnection conn) {
        for (String key : this.headers.keySet()) {
            conn.setRequestProperty(key, this.headers.get(key));
        }
    }

    public void prepareConnection(HttpURLConnection conn, HttpMethod method, String contentType) throws ProtocolException {
        conn.setConnectTimeout(this.connectTimeout);
        conn.setReadTimeout(this.readTimeout);
        Objects.requireNonNull(this.bodyReader);
        // The HttpMethod name is used as the request verb; its output and input flags decide
        // whether execute writes a body and reads a response.
        conn.setRequestMethod(method.toString());
        conn.setDoOutput(method.getDoOutput());
        conn.setDoInput(method.getDoInput());
        if (contentType != null) {
            conn.setRequestProperty("Content-Type", contentType);
        }
        // Sent on every request, whatever the content type.
        conn.setRequestProperty("Accept-Charset", "UTF-8");
    }

    public HttpResponse readErrorResponse(HttpURLConnection conn) throws IOException {
        InputStream err = null;
        try {
            // getErrorStream returns null when there is no error body, which gives a response with
            // a null body; a null conn throws NullPointerException here, which execute turns into
            // an HttpRequestException.
            err = conn.getErrorStream();
            return new HttpResponse(conn, err != null ? this.bodyReader.readAll(err) : null);
        } finally {
            if (err != null) {
                try {
                    // Close errors are swallowed so they cannot replace the result or the
                    // exception already in flight.
                    err.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public HttpResponse readResponse(HttpURLConnection conn) throws IOException {
        InputStream in = null;
        try {
            Objects.requireNonNull(this.bodyReader);
            in = conn.getInputStream();
            return new HttpResponse(conn, in != null ? this.bodyReader.readAll(in) : null);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public int writeBody(HttpURLConnection conn, byte[] body) throws IOException {
        OutputStream out = null;
        try {
            Objects.requireNonNull(this.bodyReader);
            out = conn.getOutputStream();
            if (out != null) {
                Objects.requireNonNull(this.bodyReader);
                out.write(body);
            }
            // Reading the response code makes the connection complete the exchange after the body
            // has been written.
            return conn.getResponseCode();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
