package unnamed;

import java.util.Enumeration;

/**
 * Stores attributes by name. clearAttributes removes every entry, while removeAttribute removes
 * one.
 */
public interface AttributeStore {

	/**
	 * Returns the value of the named attribute.
	 *
	 * @param name		the name of the attribute
	 */
	public Object getAttribute(String name);

	/**
	 * Returns the names of the stored attributes.
	 */
	public Enumeration<String> getAttributeNames();
	
	/** 
	 * Stores an attribute under the given name.
	 *
	 * @param name		the name of the attribute
     * @param o		the value to be stored
     */
	public void setAttribute(String name, Object o);
	
	/**
	 * Removes the named attribute.
	 *
	 * @param name		the name of the attribute to remove
	 */
	public void removeAttribute(String name);

	/**
	 * Removes all attributes.
	 */
	public void clearAttributes();
}
