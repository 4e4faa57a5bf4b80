/*
 * Stand-in for io.enjine.plugins.user.Node, the Node.js plugin that IOIOScript creates through
 * PluginIF for an app in Node mode (a plugin with a native Node runtime that no
 * registry serves). It receives "Start" (the app's script file, its arguments and whether it is
 * hosted) and "Run" (an event script, from ChromeClient.runNodeEvent). There is no Node runtime
 * here: both answer that Node is not available.
 */
package io.enjine.plugins.user;

import android.os.Bundle;
import android.util.Log;

public class Node {
	public String CallPlugin(Bundle b) {
		String cmd = b.getString("cmd");
		if ("Start".equals(cmd)) {
			Log.w("Nxt", "Node is not available here; not started: " + b.getString("p1"));
			return "Node is not available";
		}
		if ("Run".equals(cmd))
			return "Node is not available";
		return null;
	}
}
