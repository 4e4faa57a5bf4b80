package unnamed;

import java.util.Random;

/**
 * Phase-accumulator oscillator: sine, square, sawtooth or white noise at the set frequency. gain
 * scales the output; ToneGenerator sets it to 0 between notes.
 */
public class Oscillator implements Voice {
    public enum Waveform { SIN, SQU, SAW, WHITE }

    public volatile Waveform waveform = Waveform.SIN;
    public volatile double frequency = 440.0;
    public volatile double gain = 1.0;
    /** Position in the current cycle, 0..1. */
    public double phase = 0;
    public final Random random = new Random();

    public void setFrequency(double frequency) {
        this.frequency = frequency;
    }

    @Override
    public void render(double[] buffer) {
        double step = frequency / SAMPLE_RATE;
        double g = gain;
        Waveform w = waveform;
        for (int i = 0; i < buffer.length; i++) {
            double value;
            switch (w) {
                case SQU:
                    value = phase < 0.5 ? 1.0 : -1.0;
                    break;
                case SAW:
                    value = 2.0 * phase - 1.0;
                    break;
                case WHITE:
                    value = 2.0 * random.nextDouble() - 1.0;
                    break;
                default:
                    value = Math.sin(2.0 * Math.PI * phase);
            }
            buffer[i] = value * g;
            phase += step;
            phase -= Math.floor(phase);
        }
    }
}
