package unnamed;

/**
 * A note of a tune: a MIDI note number (69 is A4, 440 Hz) and a length in units of
 * ToneGenerator.SECONDS_PER_UNIT.
 */
public class Note {
    public final int midi;
    public final int duration;

    public Note(int midi, int duration) {
        this.midi = midi;
        this.duration = duration;
    }

    public double frequency() {
        return 440.0 * Math.pow(2.0, (midi - 69) / 12.0);
    }
}
