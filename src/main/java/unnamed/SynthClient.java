/*
 * Wraps a small synthesizer for script callers. The constructor builds the voice that an
 * AudioPlayer renders, choosing it from the lowercased name. A name containing "signal" plays the
 * bare oscillator. Any other name chains oscillator, filter, envelope, phaser and delay, with each
 * stage handed the previous one, into a ToneGenerator; the substrings "vcf", "phaser" and "delay"
 * switch off the filter, phaser and delay. The play methods need that ToneGenerator and return
 * quietly in signal mode: they start the player, then drive the generator on a new thread. The
 * setters forward values to the shared stage objects, several of them rescaled.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;

public class SynthClient implements IBase {

    public IEvent eventSink;
    public ToneGenerator toneGenerator;
    public Oscillator osc = new Oscillator();
    public AudioPlayer player = new AudioPlayer();
    public Phaser phaser = new Phaser();
    public Delay delay = new Delay();
    public Filter filter = new Filter();
    public Envelope env = new Envelope();

    public SynthClient(Context context, IEvent eventSink, String name) {
        if (DebugFlags.enabled)
            Log.d("Nxt", "Creating Synth client object");

        // name must be non-null, and matching is by substring, so "myDelaySynth" disables the
        // delay.
        name = name.toLowerCase();

        this.eventSink = eventSink;

        Voice voice;
        if (name.indexOf("signal") > -1) {
            osc.setFrequency(440.0D);
            osc.waveform = Oscillator.Waveform.SIN;
            voice = osc;
        } else {
            osc.setFrequency(440.0D);
            osc.waveform = Oscillator.Waveform.SIN;
            filter.input = osc;

            filter.setAttackTime(1000);
            filter.setDecayTime(100);
            filter.setSustainLevel(0.5D);
            filter.setReleaseTime(1000);
            filter.setCutoff(1000.0D);
            filter.amount = 0.85D;
            // apply is called after each assignment to amount in this class, here and in the two
            // filter setters, and before the resonance is set.
            filter.apply();
            filter.setResonance(2.0D);
            if (name.indexOf("vcf") > -1) {
                filter.enabled = false;
            }

            env.filter = filter;
            env.setAttackTime(1);
            env.setDecayTime(100);
            env.setSustainLevel(0.25D);
            env.setReleaseTime(1000);
            // The envelope stage starts disabled for every non-signal name;
            // setEnvelopeEnabled(false) turns it on.
            env.enabled = false;

            phaser.envelope = env;
            phaser.setRate(60.0D);
            phaser.setFeedback(2.0D);
            phaser.setStages(7);
            phaser.setDepth(50.0D);
            if (name.indexOf("phaser") > -1) {
                phaser.enabled = false;
            }

            delay.phaser = phaser;
            delay.setDelayTime(250);
            delay.setFeedback(10.0D);
            if (name.indexOf("delay") > -1) {
                delay.enabled = false;
            }

            // The generator starts with a single note, 72, of length 1; playNote and playNotes
            // replace this array.
            Note[] notes = new Note[] { new Note(72, 1) };
            toneGenerator = new ToneGenerator(osc, env, filter, notes);
            toneGenerator.delay = delay;

            voice = toneGenerator;
        }
        player.voice = voice;
    }

    public void pause() {
        player.track.pause();
    }

    public void play() {
        player.start();
    }

    public void playTone(final float frequency, final int durationInMillis) {
        if (toneGenerator == null) {
            return;
        }

        // The oscillator is set to zero before the player starts; the worker thread then sets the
        // requested frequency and opens both envelope gates.
        osc.setFrequency(0.0D);
        player.start();
        new Thread(new Runnable() {
            public void run() {
                try {
                    ToneGenerator generator = toneGenerator;
                    generator.oscillator.setFrequency(frequency);
                    EnvelopeGenerator envelope = generator.envelope;
                    if (envelope != null) {
                        envelope.mGateOn = true;
                    }
                    EnvelopeGenerator filterEnvelope = generator.filterEnvelope;
                    if (filterEnvelope != null) {
                        filterEnvelope.mGateOn = true;
                    }
                    // remainingBlocks is the duration divided by a fixed block length, then
                    // rounded: 1000 ms gives 1.0 / 0.0029024943 ≈ 344.5, so 345; 500 ms gives 172.
                    generator.remainingBlocks = (int) Math.round(durationInMillis / 1000.0F / 0.0029024943310657597);
                    // wait until the tone's duration has been rendered
                    while (generator.remainingBlocks > 0) {
                        try {
                            Thread.sleep(2L);
                        } catch (Exception e) {}
                    }
                    // Once the count is no longer positive, release is requested on each envelope
                    // whose gate was opened above.
                    EnvelopeGenerator releasedEnvelope = generator.envelope;
                    if (releasedEnvelope != null) {
                        releasedEnvelope.mReleaseRequested = true;
                    }
                    EnvelopeGenerator releasedFilterEnvelope = generator.filterEnvelope;
                    if (releasedFilterEnvelope != null) {
                        releasedFilterEnvelope.mReleaseRequested = true;
                    }
                } catch (Exception ex) {
                    if (DebugFlags.enabled)
                        Log.d("Nxt", StringUtils.newBuilder("PlayTone failed: ").append(ex.toString()).toString());
                }
            }
        }).start();
    }

    public void playNote(String index) {
        if (toneGenerator == null) {
            return;
        }

        // The index string is converted by AndroidUtils.toRoundedInt into a note number, always
        // with length 2.
        Note[] notes = new Note[] { new Note(AndroidUtils.toRoundedInt(index), 2) };
        toneGenerator.notes = notes;

        osc.setFrequency(0.0D);
        player.start();
        new Thread(new Runnable() {
            public void run() {
                try {
                    toneGenerator.play();
                } catch (Exception ex) {
                    if (DebugFlags.enabled)
                        Log.d("Nxt", StringUtils.newBuilder("PlayNote failed: ").append(ex.toString()).toString());
                }
            }
        }).start();
    }

    public void playNotes(String fullSong) {
        if (toneGenerator == null) {
            return;
        }

        // fullSong is a comma-separated list of note:length pairs, so "60:1,64:2" gives notes
        // (60,1) and (64,2). An entry without a colon throws when noteParts[1] is read, and the
        // generator then keeps its old notes.
        String[] notesArray = fullSong.split(",");
        Note[] notes = new Note[notesArray.length];

        for (int i = 0; i < notesArray.length; i++) {
            String[] noteParts = notesArray[i].split(":");
            if (DebugFlags.enabled)
                Log.d("Nxt", StringUtils.newBuilder("Note:").append(AndroidUtils.toRoundedInt(noteParts[0])).append(" Dur:").append(AndroidUtils.toRoundedInt(noteParts[1])).toString());
            notes[i] = new Note(AndroidUtils.toRoundedInt(noteParts[0]), AndroidUtils.toRoundedInt(noteParts[1]));
        }

        this.toneGenerator.notes = notes;

        osc.setFrequency(0.0D);
        player.start();
        new Thread(new Runnable() {
            public void run() {
                try {
                    toneGenerator.play();
                } catch (Exception ex) {
                    if (DebugFlags.enabled)
                        Log.d("Nxt", StringUtils.newBuilder("PlayNote failed: ").append(ex.toString()).toString());
                }
            }
        }).start();
    }

    @Override
    public void SetId(String id) {
        return;
    }

    public void setFrequency(float frequency) {
        osc.setFrequency(frequency);
    }

    public void setVolume(float vol_left, float vol_right) {
        // map the linear volumes onto a logarithmic scale
        double log = Math.log(1000.0F - vol_left * 1000.0F);
        double base = 1000.0F;
        // Each channel gets 1 − log base 1000 of (1000 − 1000·v): v = 0 gives 0, v = 0.5 gives
        // about 0.10, v = 0.9 gives about 0.33 and v = 0.99 gives about 0.67, so the volume stays
        // low until v nears 1.
        float left = (float) (log / Math.log(base));
        float right = (float) (Math.log(1000.0F - vol_right * 1000.0F) / Math.log(base));
        player.track.setStereoVolume(1.0F - left, 1.0F - right);
    }

    public void setMasterGain(float gain) {
        // masterGain is static, so this value applies to every ToneGenerator; gain 16 sets it to
        // 0.5.
        ToneGenerator.masterGain = gain / 32.0F;
    }

    /**
     * The parameter works in reverse: true turns the stage off and false turns it on. The next
     * three setters follow the same rule.
     */
    public void setPhaserEnabled(boolean disabled) {
        phaser.enabled = (!disabled);
    }

    public void setEnvelopeEnabled(boolean disabled) {
        env.enabled = (!disabled);
    }

    public void setFilterEnabled(boolean disabled) {
        filter.enabled = (!disabled);
    }

    public void setDelayEnabled(boolean disabled) {
        delay.enabled = (!disabled);
    }

    /**
     * Delay feedback, phaser rate and phaser depth are taken as fractions and multiplied by 100,
     * so 0.25 becomes 25.
     */
    public void setDelayFeedback(float delayFeedback) {
        delay.setFeedback(delayFeedback * 100.0F);
    }

    public void setDelayTime(int delayTime) {
        delay.setDelayTime(delayTime);
    }

    public void setPhaserRate(float phaserRate) {
        phaser.setRate(phaserRate * 100.0F);
    }

    public void setPhaserDepth(float phaserDepth) {
        phaser.setDepth(phaserDepth * 100.0F);
    }

    public void setPhaserStages(int phaserStages) {
        phaser.setStages(phaserStages);
    }

    public void setPhaserFeedback(float feedback) {
        phaser.setFeedback(feedback);
    }

    public void setEnvelopeAttack(int millis) {
        env.setAttackTime(millis);
    }

    public void setEnvelopeDecay(int millis) {
        env.setDecayTime(millis);
    }

    public void setEnvelopeSustain(float level) {
        env.setSustainLevel(level);
    }

    public void setEnvelopeRelease(int millis) {
        env.setReleaseTime(millis);
    }

    public void setFilterAttack(int millis) {
        filter.setAttackTime(millis);
    }

    public void setFilterDecay(int millis) {
        filter.setDecayTime(millis);
    }

    public void setFilterSustain(float level) {
        filter.setSustainLevel(level);
    }

    public void setFilterRelease(int millis) {
        filter.setReleaseTime(millis);
    }

    public void setFilterCutoff(int cutoff) {
        filter.setCutoff(cutoff);
    }

    public void setFilterResonance(float resonance) {
        filter.setResonance(resonance);
    }

    public void setFilterAmount(float amount) {
        filter.amount = amount;
        filter.apply();
    }

    /**
     * Sets every filter value in the same order as the constructor, with apply between amount and
     * resonance.
     */
    public void setFilterParams(int attack, int decay, float sustain, int release, int cutoff, float amount, float resonance) {
        filter.setAttackTime(attack);
        filter.setDecayTime(decay);
        filter.setSustainLevel(sustain);
        filter.setReleaseTime(release);
        filter.setCutoff(cutoff);
        filter.amount = amount;
        filter.apply();
        filter.setResonance(resonance);
    }

    /**
     * rate and depth are scaled by 100, as in their single setters; feedback and stages pass
     * through unchanged.
     */
    public void setPhaserParams(float rate, float feedback, int stages, float depth) {
        phaser.setRate(rate * 100.0F);
        phaser.setFeedback(feedback);
        phaser.setStages(stages);
        phaser.setDepth(depth * 100.0F);
    }

    public void setEnvelopeParams(int attack, int decay, float sustain, int release) {
        env.setAttackTime(attack);
        env.setDecayTime(decay);
        env.setSustainLevel(sustain);
        env.setReleaseTime(release);
    }

    public void setWaveform(String waveform) {
        waveform = waveform.toLowerCase();
        // Matching is by substring, checked in this order, so "sawtooth" picks SAW; any name
        // without square, saw or white falls back to SIN.
        if (waveform.indexOf("square") > -1) {
            osc.waveform = Oscillator.Waveform.SQU;
        } else if (waveform.indexOf("saw") > -1) {
            osc.waveform = Oscillator.Waveform.SAW;
        } else if (waveform.indexOf("white") > -1) {
            osc.waveform = Oscillator.Waveform.WHITE;
        } else {
            osc.waveform = Oscillator.Waveform.SIN;
        }
    }

}
