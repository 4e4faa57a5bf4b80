package unnamed;

/**
 * A component held by ComponentHolder; destroyed when the app's objects are released.
 */
public interface PrimaryComponent {
	void onDestroy();
}
