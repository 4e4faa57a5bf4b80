package unnamed;

import android.util.Base64;

/**
 * The outcome of a GL view command, as EventBridge hands it to the script: a status and a message
 * already written as a script value (true/false, or a text decoded in the page with atob, so any
 * characters pass the quoting of the event).
 */
public class CallResult {
	public enum Status { OK, ERROR }

	public final Status status;
	public final String message;

	public CallResult(Status status, String message) {
		this.status = status;
		this.message = message == null ? "null"
				: "atob(\\\"" + Base64.encodeToString(message.getBytes(), Base64.NO_WRAP) + "\\\")";
	}

	public CallResult(Status status, boolean message) {
		this.status = status;
		this.message = message ? "true" : "false";
	}
}
