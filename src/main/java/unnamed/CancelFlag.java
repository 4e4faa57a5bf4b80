package unnamed;

/**
 * Tells a running scan to stop; the holder locks it while reading or writing.
 */
public class CancelFlag {

	public boolean cancelled = false;
}
