package unnamed;

/**
 * Plays tones and notes through the chain oscillator, filter, envelope, phaser and delay. Each
 * rendered block counts remainingBlocks down by one; the oscillator sounds only while the count
 * is above 0 or the enabled amplitude envelope is still running (its release), so a tone lasts
 * its count of blocks. play() plays the notes one after another and returns after the last one
 * has started its release. Output is scaled by masterGain.
 */
public class ToneGenerator implements Voice {
    /** Length of one unit of Note.duration. */
    public static final double SECONDS_PER_UNIT = 0.25;
    public static volatile float masterGain = 0.5f;

    public Oscillator oscillator;
    public Envelope env;
    public Filter filter;
    public EnvelopeGenerator envelope;
    public EnvelopeGenerator filterEnvelope;
    public volatile Note[] notes;
    public Delay delay;
    public volatile int remainingBlocks = 0;

    public ToneGenerator(Oscillator oscillator, Envelope env, Filter filter, Note[] notes) {
        this.oscillator = oscillator;
        this.env = env;
        this.filter = filter;
        this.envelope = env.adsr;
        this.filterEnvelope = filter.adsr;
        this.notes = notes;
    }

    public void play() throws InterruptedException {
        Note[] list = notes;
        for (Note note : list) {
            oscillator.setFrequency(note.frequency());
            envelope.mGateOn = true;
            filterEnvelope.mGateOn = true;
            remainingBlocks = (int) Math.round(note.duration * SECONDS_PER_UNIT * SAMPLE_RATE / BLOCK_SIZE);
            while (remainingBlocks > 0) Thread.sleep(2L);
            envelope.mReleaseRequested = true;
            filterEnvelope.mReleaseRequested = true;
        }
    }

    @Override
    public void render(double[] buffer) {
        // The count is read once, so a note that play() starts during this block keeps all its blocks.
        int blocks = remainingBlocks;
        boolean sounding = blocks > 0
                || (env.enabled && (envelope.mGateOn || envelope.mCurEnvState != EnvelopeGenerator.EnvelopeState.STATE_IDLE));
        oscillator.gain = sounding ? 1.0 : 0.0;
        if (delay != null) delay.render(buffer);
        else env.render(buffer);
        float gain = masterGain;
        for (int i = 0; i < buffer.length; i++) buffer[i] *= gain;
        if (blocks > 0) remainingBlocks = blocks - 1;
    }
}
