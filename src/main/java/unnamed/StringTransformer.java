package unnamed;

/**
 * Has a single abstract method, so a lambda can implement it.
 */
public interface StringTransformer {

	/**
	 * Transform a string.
	 * 
	 * @param string
	 *            the string input
	 * @return the transformed string
	 */
	String transform(final String string);
}
