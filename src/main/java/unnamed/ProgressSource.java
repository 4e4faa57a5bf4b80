package unnamed;

/**
 * A background job whose progress, 0 to 100, a progress dialog polls.
 */
public interface ProgressSource {

	int getProgress();
}
