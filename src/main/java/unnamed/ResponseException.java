/*
 * Checked exception with an optional message; getResponse always returns null, so no Response is
 * carried.
 */
package unnamed;

import com.sun.mail.iap.Response;

@SuppressWarnings("serial")
public class ResponseException extends Exception {

	// Always fails: this constructor cannot be used
	public ResponseException(Response response) {
		super();
		throw null;
	}
	
	public ResponseException() {
	}

	public ResponseException(String string) {
		super(string);
	}
	
	public Response getResponse() {
		return null;
	}

}
