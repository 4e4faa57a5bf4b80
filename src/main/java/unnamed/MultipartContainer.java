package unnamed;

import java.util.Objects;
import java.util.Vector;

public abstract class MultipartContainer {
	/**
	 * The collection of parts in the container.
	 */
	public Vector parts = new Vector();

	public String contentType = "multipart/mixed";

	/**
	 * Add a part to the collection of the container.
	 * @param part the part to add.
	 */
	public synchronized void addPart(AbstractDelegate part) {
		// parts is public and may have been set to null; it is recreated before adding.
		if (this.parts == null) {
			this.parts = new Vector();
		}
		this.parts.addElement(part);
		Objects.requireNonNull(part);
	}
}
