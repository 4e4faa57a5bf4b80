/*
 * Stand-in for io.enjine.plugins.user.Node, the Node.js plugin that IOIOScript creates through
 * PluginIF for an app in Node mode (a plugin with a native Node runtime that no
 * registry serves). It receives "Start" (the app's script file, its arguments and whether it is
 * hosted) and "Run" (an event script, from ChromeClient.runNodeEvent). There is no Node runtime
 * here: both record what they were asked to run and answer that Node is not available.
 */
package io.enjine.plugins.user;

import android.os.Bundle;
import android.util.Log;

public class Node {
	public String scriptFile;
	public String arguments;
	public boolean hosted;
	public String lastScript;

	public String CallPlugin(Bundle b) {
		String cmd = b.getString("cmd");
		if ("Start".equals(cmd)) {
			scriptFile = b.getString("p1");
			arguments = b.getString("p2");
			hosted = b.getBoolean("p3");
			Log.w("Nxt", "Node is not available here; not started: " + scriptFile);
			return "Node is not available";
		}
		if ("Run".equals(cmd)) {
			lastScript = b.getString("p1");
			return "Node is not available";
		}
		return null;
	}
}
