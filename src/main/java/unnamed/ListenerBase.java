/*
 * Holds an enabled flag and a CopyOnWriteArrayList of ChangeListener for subclasses, whose
 * dispatch() is left abstract.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ListenerBase {
	public boolean enabled;
	public CopyOnWriteArrayList<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

	public ListenerBase(boolean enabled) {
		this.enabled = enabled;
	}
	
	public abstract void dispatch();
}
