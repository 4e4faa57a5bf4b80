package unnamed;

/**
 * Echo on the phaser's output: a ring buffer of up to two seconds. Time is in milliseconds and
 * feedback in percent; each echo is the previous one times the feedback. Passes its input
 * through unchanged while not enabled.
 */
public class Delay implements Voice {
    public Phaser phaser;
    public volatile boolean enabled = true;
    public final double[] line = new double[SAMPLE_RATE * 2];
    public volatile int delaySamples = SAMPLE_RATE / 4;
    public volatile double feedback = 0.1;
    public int position = 0;

    public void setDelayTime(int ms) {
        delaySamples = Math.max(1, Math.min(line.length - 1, ms * SAMPLE_RATE / 1000));
    }

    public void setFeedback(double percent) {
        feedback = Math.max(0.0, Math.min(0.95, percent / 100.0));
    }

    @Override
    public void render(double[] buffer) {
        if (phaser != null) phaser.render(buffer);
        if (!enabled) return;
        int length = line.length;
        for (int i = 0; i < buffer.length; i++) {
            double delayed = line[(position - delaySamples + length) % length];
            double y = buffer[i] + delayed * feedback;
            line[position] = y;
            position = (position + 1) % length;
            buffer[i] = y;
        }
    }
}
