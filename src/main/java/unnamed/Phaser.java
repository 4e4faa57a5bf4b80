package unnamed;

/**
 * Phaser on the envelope's output: a chain of first-order all-pass stages whose corner sweeps
 * between 200 Hz and 2000 Hz with a sine LFO, mixed back with the dry signal. Rate is in 1/100 Hz
 * (60 = 0.6 Hz) and depth in percent of wet signal, as SynthClient scales them; feedback is the
 * fraction of the chain's output fed back into it (limited to +-0.9). Passes its input through
 * unchanged while not enabled.
 */
public class Phaser implements Voice {
    public static final int MAX_STAGES = 24;

    public Envelope envelope;
    public volatile boolean enabled = true;
    public volatile double rateHz = 0.6;
    public volatile double feedback = 0;
    public volatile double depth = 0.5;
    public volatile int stages = 4;

    public final double[] state = new double[MAX_STAGES];
    public double lfoPhase = 0;
    public double lastOutput = 0;

    public void setRate(double rate) {
        rateHz = rate / 100.0;
    }

    public void setFeedback(double value) {
        feedback = Math.max(-0.9, Math.min(0.9, value));
    }

    public void setStages(int count) {
        stages = Math.max(1, Math.min(MAX_STAGES, count));
    }

    public void setDepth(double percent) {
        depth = Math.max(0.0, Math.min(1.0, percent / 100.0));
    }

    @Override
    public void render(double[] buffer) {
        if (envelope != null) envelope.render(buffer);
        if (!enabled) return;
        int n = stages;
        double wet = depth;
        for (int i = 0; i < buffer.length; i++) {
            double lfo = 0.5 + 0.5 * Math.sin(2.0 * Math.PI * lfoPhase);
            lfoPhase += rateHz / SAMPLE_RATE;
            lfoPhase -= Math.floor(lfoPhase);
            double t = Math.tan(Math.PI * (200.0 + 1800.0 * lfo) / SAMPLE_RATE);
            double a = (t - 1.0) / (t + 1.0);
            double x = buffer[i] + lastOutput * feedback;
            for (int s = 0; s < n; s++) {
                double y = a * x + state[s];
                state[s] = x - a * y;
                x = y;
            }
            lastOutput = x;
            buffer[i] = (buffer[i] + wet * x) / (1.0 + wet);
        }
    }
}
