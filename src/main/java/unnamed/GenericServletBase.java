package unnamed;

import java.io.Serializable;
import java.util.ResourceBundle;

public abstract class GenericServletBase implements ConfigAware, StringTransformer, Serializable {
	/**
	 * The messages are loaded once per class. A missing bundle makes class initialization fail.
	 */
	public static ResourceBundle strings = ResourceBundle.getBundle("javax.servlet.LocalStrings");

	/**
	 * The configuration object stored for this servlet.
	 */
	public transient StringTransformer config;

	/**
	 * Does nothing.
	 */
	@Override
	public void destroy() { }

	/**
	 * Returns the value the stored configuration gives for the key.
	 *
	 * @exception    IllegalStateException Thrown if no configuration
	 *                                       has been stored
	 */
	@Override
	public String transform(String key) {
		// Because config is transient, a deserialized instance throws here until setConfig is
		// called again.
		if (config == null)
			throw new IllegalStateException(strings.getString("err.servlet_config_not_initialized"));
		return config.transform(key);
	}

	/**
	 * Stores the configuration object used by this servlet.
	 */
	@Override
	public void setConfig(StringTransformer initc) { this.config=initc; }
}
