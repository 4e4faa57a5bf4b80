/*
 * An AccessibilityCallbacks that keeps only the source passed to its constructor.
 */
package unnamed;

public class ServiceWrapper implements AccessibilityCallbacks {

	public final k source;

	public ServiceWrapper(unnamed.DefaultAccessibilityImpl defaultAccessibilityImpl,
			k source) {
		this.source = source;
	}
}
