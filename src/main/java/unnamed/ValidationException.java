/*
 * Unchecked exception whose message is the second argument; the first argument is discarded.
 */
package unnamed;

public class ValidationException extends RuntimeException {
	public ValidationException(String str, String line) {
		super(line);
	}
}
