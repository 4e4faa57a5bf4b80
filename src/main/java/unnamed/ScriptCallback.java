package unnamed;

/**
 * The reply address of one GL view command: the script callback named by the command and the
 * bridge that calls it. The GL renderer answers through success or error once the queued work
 * (a texture load, a capture) is done.
 */
public class ScriptCallback {
	public final String callbackId;
	public final EventBridge bridge;

	public ScriptCallback(String callbackId, EventBridge bridge) {
		this.callbackId = callbackId;
		this.bridge = bridge;
	}

	public void success(String message) {
		bridge.sendResult(new CallResult(CallResult.Status.OK, message), callbackId);
	}

	public void error(String message) {
		bridge.sendResult(new CallResult(CallResult.Status.ERROR, message), callbackId);
	}
}
