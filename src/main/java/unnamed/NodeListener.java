package unnamed;

import java.util.EventListener;

/**
 * The listener interface for receiving node events.
 */
public interface NodeListener extends EventListener {

	/**
	 * Node added.
	 * 
	 * @param event
	 *            the node event
	 */
	void onNodeAdded(NodeEvent event);

	/**
	 * Node removed.
	 * 
	 * @param event
	 *            the node event
	 */
	void onNodeRemoved(NodeEvent event);
}
