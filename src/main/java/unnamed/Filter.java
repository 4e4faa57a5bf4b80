package unnamed;

/**
 * Resonant low-pass filter (a state-variable filter in trapezoidal form, stable up to near half
 * the sample rate) on its input. Its own ADSR opens the cutoff: at full envelope the cutoff is
 * raised by amount x 4 octaves. Resonance is the filter's Q (at least 0.5). Passes its input
 * through unchanged while not enabled.
 */
public class Filter implements Voice {
    public Voice input;
    public volatile boolean enabled = true;
    public final EnvelopeGenerator adsr = new EnvelopeGenerator();
    public volatile double cutoff = 1000.0;
    public volatile double resonance = 1.0;
    public volatile double amount = 0.0;

    public double k = 1.0;
    public double ic1eq = 0;
    public double ic2eq = 0;

    public void setAttackTime(int ms) {
        adsr.setAttackTime(ms);
    }

    public void setDecayTime(int ms) {
        adsr.setDecayTime(ms);
    }

    public void setSustainLevel(double level) {
        adsr.setSustainLevel(level);
    }

    public void setReleaseTime(int ms) {
        adsr.setReleaseTime(ms);
    }

    public void setCutoff(double hz) {
        cutoff = hz;
        apply();
    }

    public void setResonance(double q) {
        resonance = q;
        apply();
    }

    /** Recomputes the damping from the resonance after a setting changed. */
    public void apply() {
        k = 1.0 / Math.max(0.5, resonance);
    }

    @Override
    public void render(double[] buffer) {
        if (input != null) input.render(buffer);
        if (!enabled) { adsr.mGateOn = false; return; }
        double maxHz = SAMPLE_RATE * 0.45;
        for (int i = 0; i < buffer.length; i++) {
            double env = adsr.nextValue();
            double hz = cutoff * Math.pow(2.0, amount * env * 4.0);
            hz = Math.max(10.0, Math.min(maxHz, hz));
            double g = Math.tan(Math.PI * hz / SAMPLE_RATE);
            double a1 = 1.0 / (1.0 + g * (g + k));
            double a2 = g * a1;
            double a3 = g * a2;
            double v3 = buffer[i] - ic2eq;
            double v1 = a1 * ic1eq + a2 * v3;
            double v2 = ic2eq + a2 * ic1eq + a3 * v3;
            ic1eq = 2.0 * v1 - ic1eq;
            ic2eq = 2.0 * v2 - ic2eq;
            buffer[i] = v2;
        }
    }
}
