package unnamed;

/**
 * The two components that ChromeClient.releaseAll destroys with the app, when present.
 */
public class ComponentHolder {
	public PrimaryComponent primary;
	public SecondaryComponent secondary;
}
