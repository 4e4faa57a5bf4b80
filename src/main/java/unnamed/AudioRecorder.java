/*
 * Records mono 16-bit PCM on a worker thread, keeps the latest block of samples for level
 * readings, and can save the audio to a raw file that is then wrapped in a WAV file. start()
 * spawns the worker when none is recording and sets running, which wakes the worker waiting on
 * lock. stop() clears running, so the read loop ends and the worker closes the raw file and writes
 * the WAV. While paused the worker keeps reading but writes nothing. getPeak, getRms and
 * bufferToString read buffer, which the worker replaces after every read.
 */
package unnamed;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class AudioRecorder implements IBase {
    /**
     * The worker assigns a new array on each read instead of filling this one, so a reader that
     * copies the reference sees one whole block.
     */
    public short[] buffer = new short[2];
    public BufferedOutputStream bufferedOut;
    public DataOutputStream dataOut;
    public File outputFile;
    public boolean recording = false;
    /**
     * Sample rate in Hz, used by AudioRecord, the skip count and the WAV header; a change takes
     * effect at the next worker start.
     */
    public int sampleRate = 8000;
    /**
     * Set and cleared together with outputFile by setOutputFile. When non-null, the raw file is
     * copied here behind a WAV header once recording stops.
     */
    public String wavFilePath;
    public Context context;
    public IEvent eventListener;
    public volatile int audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
    public volatile boolean running;
    public volatile boolean paused;
    public final Object lock = new Object();

    /**
     * Runs on the thread spawned by start(). It waits for running, recreates the raw file, reads
     * blocks until running is cleared, then closes the file and builds the WAV; read and file
     * failures surface as IllegalStateException, which that thread logs.
     */
    public void runWorker() {
        if (DebugFlags.enabled) {
            Log.d("Nxt", "  Starting worker...");
        }
        this.recording = true;
        // The loop re-checks running after each wake-up, and skips waiting entirely if
        // setRunning(true) ran before the worker got here.
        synchronized (this.lock) {
            while (!this.running) {
                try {
                    this.lock.wait();
                } catch (InterruptedException ex) {
                    throw new IllegalStateException("Wait() interrupted!", ex);
                }
            }
        }
        if (this.outputFile != null) {
            if (this.outputFile.exists()) {
                this.outputFile.delete();
            }
            try {
                this.outputFile.createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException(StringUtils.startString("Cannot create file: ").append(this.outputFile.toString()).toString());
            }
            try {
                this.bufferedOut = new BufferedOutputStream(new FileOutputStream(this.outputFile));
            } catch (FileNotFoundException e) {
                throw new IllegalStateException("Cannot Open File", e);
            }
            this.dataOut = new DataOutputStream(this.bufferedOut);
        }
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        int bufferSize = AudioRecord.getMinBufferSize(this.sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (DebugFlags.enabled) {
            Log.d("Nxt", "BuffSize = " + bufferSize);
        }
        AudioRecord recorder = new AudioRecord(this.audioSource, this.sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        byte[] inBuffer = new byte[bufferSize];
        recorder.startRecording();

        // Number of reads to discard before writing starts.
        int skipCount = (int) ((this.sampleRate * 16 * 1 / bufferSize) * .05f);
        if (DebugFlags.enabled) {
            Log.d("Nxt", "SkipCount = " + skipCount);
        }
        try {
        while (this.running) {
            // The two error codes checked below stop the worker; any other result is treated as a
            // byte count.
            int bytesRead = recorder.read(inBuffer, 0, bufferSize);
            if (bytesRead == AudioRecord.ERROR_INVALID_OPERATION) {
                throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
            } else if (bytesRead == AudioRecord.ERROR_BAD_VALUE) {
                throw new IllegalStateException("read() returned AudioRecord.ERROR_BAD_VALUE");
            } else if (bytesRead == AudioRecord.ERROR_INVALID_OPERATION) {
                throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
            } else {
                // Bytes pair up little-endian into samples: 0x34 followed by 0x12 gives 0x1234,
                // which is 4660.
                this.buffer = new short[bytesRead / 2];
                for (int i = 0; i < bytesRead; i += 2) {
                    this.buffer[i / 2] = (short) ((inBuffer[i] & 255) | ((inBuffer[i + 1] & 255) << 8));
                }
                // Pausing stops only writing and skip counting; buffer keeps updating, so level
                // readings still work.
                if (!this.paused) {
                    // The warm-up skip counts whole reads. At 8000 Hz with a 640-byte buffer,
                    // 8000*16/640 is 200 and 200*0.05 gives 10 discarded reads; a buffer larger
                    // than sampleRate*16 makes the division 0, so nothing is skipped.
                    if (skipCount <= 0) {
                        if (this.outputFile != null) {
                            for (int i = 0; i < bytesRead; i++) {
                                try {
                                    this.dataOut.writeByte(inBuffer[i]);
                                } catch (Exception e) {
                                    throw new IllegalStateException("dataOutputStreamInstance.writeShort(curVal)");
                                }
                            }
                        }
                        skipCount = 0;
                    } else {
                        skipCount--;
                    }
                }
            }
        }
        } catch (RuntimeException e) {
            // On a runtime failure the raw stream is closed before rethrowing, and the finally
            // stops and releases the recorder on every path.
            if (this.outputFile != null) {
                try {
                    this.bufferedOut.close();
                } catch (IOException ignored) {
                }
            }
            throw e;
        } finally {
            recorder.stop();
            recorder.release();
        }
        // Flushing and closing must come before the WAV step, which reads the raw file's size for
        // the header.
        if (this.outputFile != null) {
            try {
                this.bufferedOut.flush();
                this.bufferedOut.close();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot close buffered writer.");
            }
        }
        if (this.wavFilePath != null) {
            if (DebugFlags.enabled) {
                Log.d("Nxt", "Writing WAV file...");
            }
            String inFilename = this.outputFile.toString();
            String outFilename = this.wavFilePath;
            long longSampleRate = this.sampleRate;
            // Bytes per second for mono 16-bit audio: 8000 Hz gives 8000*16*1/8 = 16000.
            long byteRate = longSampleRate * 16 * 1 / 8;
            byte[] data = new byte[1024];
            try (FileInputStream inputStream = new FileInputStream(inFilename);
                 FileOutputStream fileOutputStream = new FileOutputStream(outFilename)) {
                long totalAudioLen = inputStream.getChannel().size();
                // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
                long totalDataLen = totalAudioLen + 36;
                if (DebugFlags.enabled) {
                    Log.d("Nxt", "File size: " + totalDataLen);
                }
                writeWavHeader(fileOutputStream, totalAudioLen, totalDataLen, longSampleRate, 1, byteRate);
                // Copies the raw samples after the 44-byte header in 1 KB chunks until read
                // reports end of stream.
                while (true) {
                    int read = inputStream.read(data);
                    if (read <= 0) {
                        break;
                    }
                    fileOutputStream.write(data, 0, read);
                }
                inputStream.close();
                fileOutputStream.close();
            } catch (IOException e) {
                // An IOException here is only printed, so the worker still finishes and clears
                // recording.
                e.printStackTrace();
            }
        }
        this.recording = false;
        if (DebugFlags.enabled) {
            Log.d("Nxt", "Stopping worker...");
        }
    }

    public String id;

    @Override
    public void SetId(String id) {
        this.id = id;
    }

    public AudioRecorder(Context context, IEvent eventListener) {
        this.context = context;
        this.eventListener = eventListener;
        this.paused = false;
    }

    /**
     * Formats buffer as "[s0,s1,...]"; for example {3,-2} becomes "[3,-2]" and an empty buffer
     * becomes "[]".
     */
    public String bufferToString() {
        String sep;
        short[] buf = this.buffer;
        if (DebugFlags.enabled) {
            StringUtils.logCount(StringUtils.startString("  buflen = "), buf.length, "Nxt");
        }
        int len = buf.length;
        StringBuilder uiBuf = new StringBuilder(len * 2);
        uiBuf.append("[");
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                sep = ",";
            } else {
                sep = "";
            }
            uiBuf.append(sep).append(buf[i]);
        }
        return uiBuf.append("]").toString();
    }

    /**
     * Only positive samples are compared, so a block of all negative values gives 0. A peak of
     * 16384 returns 16384/32768 = 0.5.
     */
    public float getPeak() {
        short maxVal = 0;
        short[] buf = this.buffer;
        for (int i = 0; i < buf.length; i++) {
            if (buf[i] > maxVal) {
                maxVal = buf[i];
            }
        }
        return maxVal / 32768.0f;
    }

    /**
     * Returns 0 when stopped. Otherwise it sums squares in a long and uses integer division by the
     * count before the square root: {3,4} gives 25/2 = 12, a square root of about 3.46, then
     * division by 32768.
     */
    public float getRms() {
        if (!this.running) {
            return 0.0f;
        }
        short[] buf = this.buffer;
        long bufAvg = 0;
        for (int i = 0; i < buf.length; i++) {
            bufAvg = (long) (bufAvg + Math.pow(buf[i], 2.0d));
        }
        return ((float) Math.sqrt(bufAvg / buf.length)) / 32768.0f;
    }

    public void pause() {
        this.paused = true;
    }

    /**
     * A null fileName turns file output off. Otherwise the WAV target is mapped from fileName and
     * rootName, and raw data goes to a fixed rec.raw in the app's private audio directory that
     * every recording reuses.
     */
    public void setOutputFile(String fileName, String rootName) {
        if (fileName != null) {
            String wavFilePath = AndroidUtils.mapPath(fileName, rootName);
            if (DebugFlags.enabled) {
                StringUtils.logMessage("  Wav File = ", wavFilePath, "Nxt");
            }
            this.wavFilePath = wavFilePath;
            this.outputFile = new File(this.context.getDir("audio", Context.MODE_PRIVATE).getAbsolutePath() + "/rec.raw");
            return;
        }
        this.outputFile = null;
        this.wavFilePath = null;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * Matching ignores case through Locale.ROOT, and any unknown name selects voice recognition,
     * the field's initial value. sourceName must not be null.
     */
    public void setAudioSource(String sourceName) {
        String source = sourceName.toLowerCase(Locale.ROOT);
        if (source.equals("default")) {
            this.audioSource = MediaRecorder.AudioSource.DEFAULT;
            return;
        }
        if (source.equals("camcorder")) {
            this.audioSource = MediaRecorder.AudioSource.CAMCORDER;
            return;
        }
        if (source.equals("mic")) {
            this.audioSource = MediaRecorder.AudioSource.MIC;
        } else if (source.equals("unprocessed")) {
            this.audioSource = MediaRecorder.AudioSource.UNPROCESSED;
        } else if (source.equals("voicecommunication")) {
            this.audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        } else if (source.equals("voiceperformance")) {
            this.audioSource = MediaRecorder.AudioSource.VOICE_PERFORMANCE;
        } else {
            this.audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
        }
    }

    /**
     * A start while a worker is recording spawns nothing; it only clears paused and sets running.
     * The thread's finally clears recording even after a failure, so a later start can spawn a
     * fresh worker.
     */
    public void start() {
        if (!this.recording) {
            this.recording = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AudioRecorder.this.runWorker();
                    } catch (Exception e) {
                        Log.e("Nxt", "Record failed:", e);
                    } finally {
                        AudioRecorder.this.recording = false;
                    }
                }
            }).start();
        }
        this.paused = false;
        setRunning(true);
    }

    /**
     * Only clears running. The worker leaves its loop after the current read returns and then
     * writes the files on its own thread, so the WAV may not exist yet when this returns.
     */
    public void stop() {
        setRunning(false);
    }

    /**
     * Each computed field is written little-endian by taking the low byte and then shifting right
     * by 8, so only the low 32 bits survive; 8000 Hz is stored as 0x40, 0x1F, 0, 0. Block align is
     * channels*16/8, which is 2 for mono.
     */
    public final void writeWavHeader(FileOutputStream outFileStream, long totalAudioLen, long totalDataLen, long longSampleRate, int channels, long byteRate) throws IOException {
        // Write the WAV file header
        byte[] header = {82, 73, 70, 70, (byte) (totalDataLen & 255), (byte) ((totalDataLen >> 8) & 255), (byte) ((totalDataLen >> 16) & 255), (byte) ((totalDataLen >> 24) & 255), 87, 65, 86, 69, 102, 109, 116, 32, 16, 0, 0, 0, 1, 0, (byte) channels, 0, (byte) (longSampleRate & 255), (byte) ((longSampleRate >> 8) & 255), (byte) ((longSampleRate >> 16) & 255), (byte) ((longSampleRate >> 24) & 255), (byte) (byteRate & 255), (byte) ((byteRate >> 8) & 255), (byte) ((byteRate >> 16) & 255), (byte) ((byteRate >> 24) & 255), (byte) ((channels * 16) / 8), 0, 16, 0, 100, 97, 116, 97, (byte) (totalAudioLen & 255), (byte) ((totalAudioLen >> 8) & 255), (byte) ((totalAudioLen >> 16) & 255), (byte) ((totalAudioLen >> 24) & 255)};
        outFileStream.write(header, 0, 44);
    }

    /**
     * Only a change to true notifies, because the worker waits only for running to become true;
     * false is picked up by the read loop on its next check.
     */
    public void setRunning(boolean running) {
        synchronized (this.lock) {
            this.running = running;
            if (this.running) {
                this.lock.notify();
            }
        }
    }
}
