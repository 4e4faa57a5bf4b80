package unnamed;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Streams a voice to an AudioTrack (22050 Hz, mono, 16 bit) from its own render thread, one block
 * at a time. start() plays or resumes the track and starts the thread once; setting released
 * ends the thread, which then releases the track.
 */
public class AudioPlayer {
    public final AudioTrack track;
    public volatile Voice voice;
    public volatile boolean released = false;
    public Thread renderThread;

    public AudioPlayer() {
        int minSize = AudioTrack.getMinBufferSize(Voice.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, Voice.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, Voice.BLOCK_SIZE * 2 * 16), AudioTrack.MODE_STREAM);
    }

    public synchronized void start() {
        if (released) return;
        track.play();
        if (renderThread != null) return;
        renderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                renderLoop();
            }
        });
        renderThread.start();
    }

    public void renderLoop() {
        double[] block = new double[Voice.BLOCK_SIZE];
        byte[] pcm = new byte[Voice.BLOCK_SIZE * 2];
        try {
            while (!released) {
                Voice v = voice;
                if (v != null) v.render(block);
                else java.util.Arrays.fill(block, 0.0);
                for (int i = 0; i < block.length; i++) {
                    double s = Math.max(-1.0, Math.min(1.0, block[i]));
                    short sample = (short) (s * 32767);
                    // 16-bit samples, low byte first
                    pcm[2 * i] = (byte) sample;
                    pcm[2 * i + 1] = (byte) (sample >> 8);
                }
                track.write(pcm, 0, pcm.length);
            }
        } catch (Exception e) {
            Log.e("Nxt", "Synth render failed", e);
        }
        track.release();
    }
}
