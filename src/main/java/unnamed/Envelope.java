/*
 * Renders the filter's output into the buffer first, then scales each sample by one step of its
 * own ADSR. The four setters only pass their times and level on to that generator.
 */
package unnamed;

/**
 * Amplitude envelope: multiplies the filter's output by its ADSR. Passes it through unchanged
 * while not enabled.
 */
public class Envelope implements Voice {
    public Filter filter;
    public volatile boolean enabled = true;
    public final EnvelopeGenerator adsr = new EnvelopeGenerator();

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

    @Override
    public void render(double[] buffer) {
        if (filter != null) filter.render(buffer);
        if (!enabled) { adsr.mGateOn = false; return; }
        // nextValue is called once per sample, so the envelope advances in step with the audio.
        for (int i = 0; i < buffer.length; i++) buffer[i] *= adsr.nextValue();
    }
}
