package unnamed;

/**
 * A source of mono samples in -1..1 at 22050 Hz, rendered a block at a time. AudioPlayer asks
 * for blocks of BLOCK_SIZE samples (0.0029025 s each).
 */
public interface Voice {
    int SAMPLE_RATE = 22050;
    int BLOCK_SIZE = 64;

    /** Fills the whole buffer with the next samples. */
    void render(double[] buffer);
}
