/*
 * Drives the app's media commands (player, recorder, synth, speech, media store, metadata) under
 * Robolectric, feeding its media shadows by hand and checking the answers and the script text
 * passed to App.sent. A simulated microphone (shadowMic) and a speaker listener (listen, played)
 * fill static lists. The app's threads write these lists while the test reads them, so every
 * access is under a lock and each test clears them first. A synth keeps rendering on its own
 * thread until its player is released. Both played and the @After method release players so that
 * one test's samples do not reach the next test.
 */
package com.tma.app1tma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import com.lanrino.ioioscript.ChromeClient;
import com.lanrino.ioioscript.ImageViewIF;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import unnamed.AndroidUtils;
import unnamed.AudioPlayer;
import unnamed.AudioRecorder;
import unnamed.SynthClient;
import unnamed.ToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	// ---- media player ----

	@Test
	public void playerOnWavFileReportsReadyAndCompletion() throws Exception {
		App app = App.start();
		File wav = new File(app.activity.getFilesDir(), "beep.wav");
		// Only the file's existence matters. The MediaInfo registered next gives the shadow player
		// a 500 ms duration and no preparation delay, which is why the duration reads 0.5 s.
		Files.write(wav.toPath(), new byte[44]);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));
		String id = app.app("CreateMediaPlayer");
		app.call(id, "Snd.SetPreparedEvent\fOnReady");
		app.call(id, "Snd.SetCompletionEvent\fOnDone");
		app.call(id, "Snd.SetSource\f" + wav.getPath() + "\f" + wav.getPath());
		// Preparation takes no time, so OnReady has been sent by the time SetSource returns.
		App.sent("_Call('" + id + "',OnReady,[])");
		assertEquals("0.5", app.call(id, "Snd.GetDurationSeconds"));
		app.call(id, "Snd.PlayFrom\f-1");
		// 600 ms of main-looper time runs past the 500 ms end, so the shadow player completes and
		// OnDone is sent.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		App.sent("_Call('" + id + "',OnDone,[])");
	}

	@Test
	public void playerSeeksInSecondsLoopsAndTakesResourcesButNotMiscasedNames() throws Exception {
		App app = App.start();
		// Every data source gets 2000 ms, so whether a path prepares depends only on whether the
		// app resolves it to a source.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		File wav = new File(app.activity.getFilesDir(), "song.wav");
		Files.write(wav.toPath(), new byte[44]);
		String id = app.app("CreateMediaPlayer");
		app.call(id, "Snd.SetSeekEvent\fOnSeek");
		app.call(id, "Snd.SetSource\f" + wav.getParent() + "/Song.wav\f/");
		assertEquals("false", app.call(id, "Snd.IsPrepared"));  // names are case sensitive
		// This path names no file that the test wrote, yet it prepares. The provider accepts every
		// source that the app builds from it.
		app.call(id, "Snd.SetSource\f/res/drawable/audiofolder\f/");
		assertEquals("true", app.call(id, "Snd.IsPrepared"));
		app.call(id, "Snd.SetSource\f" + wav.getPath() + "\f/");
		// Seeking to 1.5 s fires the seek event, and the position then reads back as 1.5.
		app.call(id, "Snd.SeekToSeconds\f1.5");
		App.sent("_Call('" + id + "',OnSeek,[])");
		assertEquals("1.5", app.call(id, "Snd.GetPositionSeconds"));
		app.call(id, "Snd.PlayFrom\f0.25");
		// Playback starts at 0.25 s; after 250 ms the position is 0.25 + 0.25 = 0.5.
		ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
		assertEquals("0.5", app.call(id, "Snd.GetPositionSeconds"));
		// Pauses and puts the position back at 0, as the next two asserts show.
		app.call(id, "Snd.PauseAndRewind");
		assertEquals("false", app.call(id, "Snd.IsActive"));
		assertEquals("0.0", app.call(id, "Snd.GetPositionSeconds"));
		app.call(id, "Snd.SetLoopEnabled\ftrue");
		app.call(id, "Snd.PlayFrom\f-1");
		// 3000 ms runs past the 2000 ms end; with looping on, the player is still active
		// afterwards.
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		assertEquals("true", app.call(id, "Snd.IsActive"));
	}

	// ---- audio recorder ----

	/** Microphone: alternating samples +8192 and -8192, one buffer every 5 ms; remembers each AudioRecord's source. */
	static final List<Integer> micSources = new ArrayList<>();
	/**
	 * The AudioRecord objects already seen, kept in step with micSources so each record's source
	 * is listed only once.
	 */
	static final List<android.media.AudioRecord> micRecords = new ArrayList<>();

	static void shadowMic() {
		micSources.clear();
		micRecords.clear();
		ShadowAudioRecord.setSourceProvider(record -> {
			// The provider can be asked more than once for the same record, hence the contains
			// check. The lock is there because the app reads the microphone on a thread other than
			// the test's.
			synchronized (micRecords) { if (!micRecords.contains(record)) { micRecords.add(record); micSources.add(record.getAudioSource()); } }
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
					// Writes little-endian 16-bit samples, with size taken to be even. The low
					// byte is 0 and the high byte 0x20 gives 0x2000 = 8192, while 0xe0 gives
					// 0xe000 = -8192. The value of (i & 2) flips on every sample, so the samples
					// alternate, starting positive.
					for (int i = 0; i < size; i += 2) { buf[off + i] = 0; buf[off + i + 1] = (byte) ((i & 2) == 0 ? 0x20 : 0xe0); }
					// The 5 ms pause paces the reads, so the recording loop delivers a buffer at a
					// time instead of spinning.
					try { Thread.sleep(5); } catch (InterruptedException e) { }
					return size;
				}
			};
		});
	}

	@Test
	public void recordingWritesWavWhoseHeaderMatchesItsData() throws Exception {
		App app = App.start();
		shadowMic();
		File wav = new File(app.activity.getFilesDir(), "rec.wav");
		String id = app.app("CreateAudioRecorder");
		app.call(id, "Rec.SetOutputFile\f" + wav.getPath() + "\f/");
		// At 16000 Hz, mono and 16-bit, the header must give 32000 bytes a second.
		app.call(id, "Rec.SetSampleRate\f16000");
		app.call(id, "Rec.Start");
		Thread.sleep(200);
		// Every sample's magnitude is 8192, so the peak and the RMS are both 8192 / 32768 = 0.25.
		assertEquals("0.25", app.call(id, "Rec.GetPeak"));
		assertEquals("0.25", app.call(id, "Rec.GetRms"));
		app.call(id, "Rec.Stop");
		AudioRecorder rec = (AudioRecorder) ChromeClient.deviceMap.get(id).data;
		// Stop does not wait for the recording thread. The loop polls for up to 200 × 10 ms = 2 s
		// until the recording flag clears, and only then reads the file.
		for (int i = 0; i < 200 && rec.recording; i++) Thread.sleep(10);
		assertFalse(rec.recording);

		byte[] file = Files.readAllBytes(wav.toPath());
		ByteBuffer h = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(file, 0, 4));
		// The RIFF size counts everything after its own 8 bytes.
		assertEquals(file.length - 8, h.getInt(4));
		assertEquals("WAVEfmt ", new String(file, 8, 8));
		assertEquals(16, h.getInt(16));
		assertEquals(1, h.getShort(20));         // PCM
		assertEquals(1, h.getShort(22));         // mono
		assertEquals(16000, h.getInt(24));
		assertEquals(32000, h.getInt(28));       // bytes a second
		assertEquals(16, h.getShort(34));        // bits a sample
		assertEquals("data", new String(file, 36, 4));
		// The data size is everything after the 44-byte header.
		assertEquals(file.length - 44, h.getInt(40));
		assertTrue(file.length > 44);
		// Byte 44 has (44 & 2) == 0, so the first sample is +8192 and byte 46 holds -8192. This
		// holds only if every buffer was written whole and in order.
		for (int i = 44; i < file.length; i += 2) assertEquals((i & 2) == 0 ? 8192 : -8192, h.getShort(i));
		assertEquals("0.0", app.call(id, "Rec.GetRms"));  // no level once stopped
	}

	@Test
	public void audioSourceWordsPickTheMicrophone() throws Exception {
		App app = App.start();
		shadowMic();
		String id = app.app("CreateAudioRecorder");
		int n = 0;
		for (String word : new String[] {"Mic", "camcorder", "voiceCommunication", "bogus"}) {
			app.call(id, "Rec.SetAudioSource\f" + word);
			app.call(id, "Rec.Start");
			// Waits until this pass's AudioRecord has been listed, so its source is recorded
			// before Stop.
			for (int i = 0; i < 200 && micSources.size() < n + 1; i++) Thread.sleep(10);
			app.call(id, "Rec.Stop");
			AudioRecorder rec = (AudioRecorder) ChromeClient.deviceMap.get(id).data;
			for (int i = 0; i < 200 && rec.recording; i++) Thread.sleep(10);
			n++;
		}
		// Each word maps to its source, matched regardless of case. The unknown word "bogus" is
		// expected to fall back to VOICE_RECOGNITION.
		assertEquals(Arrays.asList(MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.CAMCORDER,
				MediaRecorder.AudioSource.VOICE_COMMUNICATION, MediaRecorder.AudioSource.VOICE_RECOGNITION), micSources);
	}

	// ---- synth ----

	/** Samples the synth writes to its AudioTrack (16-bit, as -1..1); each run of silence is kept as one 0. */
	static final List<Double> speaker = new ArrayList<>();

	static void listen() {
		speaker.clear();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			synchronized (speaker) {
				while (b.remaining() >= 2) {
					// Dividing by 32767 maps full-scale positive to 1.0.
					double v = b.getShort() / 32767.0;
					// A zero is kept only after a non-zero sample or at the start. This collapses
					// each silence to one 0, so gaps between notes show up in runs without filling
					// the list.
					if (v != 0 || speaker.isEmpty() || speaker.get(speaker.size() - 1) != 0) speaker.add(v);
				}
			}
		});
	}

	/** Waits until the synth has played n samples (silences counting one), then stops it and answers them. */
	static List<Double> played(String id, int n) throws InterruptedException {
		// Polls for up to 500 × 10 ms = 5 s, then goes on anyway, so a short result fails the
		// caller's asserts instead of hanging.
		for (int i = 0; i < 500; i++) { synchronized (speaker) { if (speaker.size() >= n) break; } Thread.sleep(10); }
		AudioPlayer player = ((SynthClient) ChromeClient.deviceMap.get(id).data).player;
		player.released = true;
		player.renderThread.join(1000); // so that it writes nothing into the next test's samples
		// Returns a copy taken under the lock, so later writes cannot change the caller's list.
		synchronized (speaker) { return new ArrayList<>(speaker); }
	}

	@Test
	public void synthNoteRendersSamplesOfItsPitch() throws Exception {
		App app = App.start();
		listen();
		String id = app.app("CreateSynth\f");
		// Note 69 is the 440 Hz that the crossing count checks.
		app.call(id, "Syn.PlayNote\f69");
		List<Double> s = played(id, 8000);
		// the loud part: from the first sample above half the peak, a quarter second
		double peak = 0;
		for (double v : s) peak = Math.max(peak, Math.abs(v));
		assertTrue(peak > 0.1);
		int from = 0;
		while (Math.abs(s.get(from)) < peak / 2) from++;
		int crossings = 0;
		// A quarter second at 22050 Hz is 5512 samples, and each cycle has one rise from negative
		// to non-negative. 440 × 0.25 = 110, and the tolerance of 2 allows for the window's edges.
		for (int i = from + 1; i < from + 5512; i++) if (s.get(i - 1) < 0 && s.get(i) >= 0) crossings++;
		assertEquals(110, crossings, 2);  // 440 Hz: 110 cycles in a quarter second
	}

	/** Lengths of the runs of non-zero samples. */
	static List<Integer> runs(List<Double> s) {
		List<Integer> runs = new ArrayList<>();
		int n = 0;
		for (double v : s) {
			// A run counts only once a zero follows it. This is why callers ask played for a few
			// samples beyond the notes, so the trailing silence arrives.
			if (v != 0) n++;
			else if (n > 0) { runs.add(n); n = 0; }
		}
		return runs;
	}

	@Test
	public void optionWordsBypassStagesAndPickTheWaveform() throws Exception {
		App app = App.start();
		listen();
		// The stage words are matched regardless of case and may be separated by spaces; the next
		// tests use commas.
		String id = app.app("CreateSynth\fVCF phaser Delay");
		app.call(id, "Syn.SetWaveform\fSquare");
		app.call(id, "Syn.SetMasterGain\f8");
		app.call(id, "Syn.PlayNotes\f69:1,81:2");
		// At 22050 Hz a quarter second is 5512.5 samples, or 86 whole 64-sample blocks, and a half
		// second is 172 blocks. The +3 covers the single zeros for the silences before, between
		// and after the notes.
		List<Double> s = played(id, 86 * 64 + 172 * 64 + 3);
		// a bare square wave at gain 8/32; notes of 1 and 2 quarter seconds, in 64-sample blocks
		for (double v : s) assertTrue(String.valueOf(v), v == 0 || Math.abs(Math.abs(v) - 0.25) < 1e-3);
		assertEquals(Arrays.asList(86 * 64, 172 * 64), runs(s));
	}

	@Test
	public void toneLastsItsMillisecondsAndSignalVoicePlaysNoNotes() throws Exception {
		App app = App.start();
		listen();
		String id = app.app("CreateSynth\fvcf,phaser,delay");
		app.call(id, "Syn.SetWaveform\fsquare");
		// A 440 Hz tone for 500 ms.
		app.call(id, "Syn.PlayTone\f440\f500");
		// The +2 covers the collapsed silence before and after the tone.
		List<Double> s = played(id, 172 * 64 + 2);
		assertEquals(Arrays.asList(172 * 64), runs(s));  // 0.5 s / 64 samples at 22050 Hz
		String sig = app.app("CreateSynth\fSignal");
		app.call(sig, "Syn.PlayNote\f69");
		// A Signal synth never starts a render thread, so no note makes samples.
		assertNull(((SynthClient) ChromeClient.deviceMap.get(sig).data).player.renderThread);
	}

	@After
	public void releaseSynths() {
		// masterGain is static and shared by every synth. It is set back to 0.5 so a gain set in
		// one test does not carry into the next.
		ToneGenerator.masterGain = 0.5f;
		// Releases every synth left in deviceMap, including any that played never reached, such as
		// the Signal synth or those of a failed test.
		for (Object o : ChromeClient.deviceMap.values().stream().map(h -> h.data).toArray())
			if (o instanceof SynthClient) ((SynthClient) o).player.released = true;
	}

	// ---- speech ----

	@Test
	public void speakReachesTtsAndSpeechResultsReachTheScript() throws Exception {
		App app = App.start();
		app.app("Speak", "Hello there", "1", "1", "OnSpoken", "music", "", "");
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The shadow engine does not finish initializing by itself. Success is reported by hand
		// before the spoken text is checked.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("Hello there", shadowOf(tts).getLastSpokenText());
		// Finishing the utterance is what sends OnSpoken.
		shadowOf(tts).getUtteranceProgressListener().onDone("done");
		App.sent("OnSpoken()");

		String id = app.app("CreateEventSource", "");
		app.call(id, "Stt.SetResultCallback\fOnHeard");
		app.call(id, "Stt.StartListening");
		// Idling runs the main-looper work that starts the recognizer before results are fed to
		// it.
		App.idle();
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results("hello", "yellow"));
		// The words arrive as a list followed by false for a final result. The quotes are escaped
		// twice because the call sits inside a quoted script string.
		App.sent("_Call('" + id + "',OnHeard,[[\\\"hello\\\",\\\"yellow\\\"],false])");
	}

	/**
	 * Builds the Bundle that a recognizer delivers, with the words under RESULTS_RECOGNITION.
	 */
	static Bundle results(String... words) {
		Bundle b = new Bundle();
		b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
		return b;
	}

	@Test
	public void recognitionErrorsAndPartialsFollowTheOptions() throws Exception {
		App app = App.start();
		String id = app.app("CreateEventSource", "Partial");
		app.call(id, "Stt.SetErrorCallback\fOnErr");
		app.call(id, "Stt.SetResultCallback\fOnHeard");
		app.call(id, "Stt.StartListening");
		App.idle();
		ShadowSpeechRecognizer rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		// The Partial option asks the recognizer for partial results through the intent extra.
		assertTrue(rec.getLastRecognizerIntent().getBooleanExtra("android.speech.extra.PARTIAL_RESULTS", false));
		rec.triggerOnPartialResults(results("hel"));
		rec.triggerOnPartialResults(results("hel"));   // the same again is not sent
		rec.triggerOnResults(results("help"));
		rec.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		rec.triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
		rec.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
		// ERROR_NETWORK reaches the script as an empty string, while the other two errors get the
		// names checked below.
		App.sent(",OnErr,[\\\"\\\"]");
		String calls = ScriptCalls.joined();
		// indexOf equals lastIndexOf only if the partial was sent once.
		assertEquals(calls.indexOf("OnHeard,[[\\\"hel\\\"],true]"), calls.lastIndexOf("OnHeard,[[\\\"hel\\\"],true]"));
		assertTrue(calls.contains("OnHeard,[[\\\"help\\\"],false]"));
		assertTrue(calls.contains("OnErr,[\\\"NoMatch\\\"]"));
		assertTrue(calls.contains("OnErr,[\\\"TimeOut\\\"]"));

		String plain = app.app("CreateEventSource", "");
		app.call(plain, "Stt.SetResultCallback\fOnPlain");
		app.call(plain, "Stt.StartListening");
		App.idle();
		rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		// Without the option, the extra is absent and any partials that still arrive are dropped.
		assertFalse(rec.getLastRecognizerIntent().hasExtra("android.speech.extra.PARTIAL_RESULTS"));
		rec.triggerOnPartialResults(results("hel"));
		rec.triggerOnResults(results("later"));
		App.sent("OnPlain,[[\\\"later\\\"],false]");
		assertFalse(ScriptCalls.joined().contains("OnPlain,[[\\\"hel"));
	}

	@Test
	public void partialRecognitionStillSendsTheFinalResult() throws Exception {
		App app = App.start();
		String id = app.app("CreateEventSource", "Partial");
		app.call(id, "Stt.SetResultCallback\fOnHeard");
		app.call(id, "Stt.StartListening");
		App.idle();
		ShadowSpeechRecognizer rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		rec.triggerOnPartialResults(results("help me"));
		rec.triggerOnResults(results("help me"));   // the final result is usually the last partial
		// A final result matching the last partial is still sent: the partial carries true and the
		// final result carries false.
		App.sent("OnHeard,[[\\\"help me\\\"],true]");
		App.sent("OnHeard,[[\\\"help me\\\"],false]");
	}

	@Test
	public void ttsSpeaksAgainAtOnceAndListsItsEngines() throws Exception {
		App app = App.start();
		ResolveInfo engine = new ResolveInfo();
		engine.serviceInfo = new ServiceInfo();
		engine.serviceInfo.packageName = "com.example.tts";
		engine.serviceInfo.nonLocalizedLabel = "Example TTS";
		shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
		assertEquals("[]", app.app("GetTtsEngines"));  // no engine before the first Speak
		app.app("Speak", "One", "1", "1", "", "music", "", "");
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		app.app("Speak", "Two", "1.5", "1", "", "music", "", "");
		// The second Speak reuses the engine and speaks at once, without another init.
		assertSame(tts, ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals("Two", shadowOf(tts).getLastSpokenText());
		// The label and the name come from the resolved service's label and package.
		assertEquals("[{\"label\":\"Example TTS\",\"name\":\"com.example.tts\"}]", app.app("GetTtsEngines"));
	}

	// ---- media store ----

	/** MediaStore's provider: one album, one artist, one track; album art is a red picture. */
	public static class Store extends ContentProvider {
		/**
		 * Every URI queried or opened, in order, so tests can check which volume and path a
		 * storage word led to.
		 */
		static final List<Uri> asked = new ArrayList<>();
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
			asked.add(uri);
			String path = uri.getPath();
			MatrixCursor c;
			// The row set is chosen by the end of the path; any path other than albums or artists
			// gets the track row.
			if (path.endsWith("/albums")) {
				c = new MatrixCursor(new String[] {"_id", "album", "artist", "numsongs", "minyear", "maxyear", "album_art"});
				// The album title holds quotes, to check that they are escaped in the script
				// array.
				c.addRow(new Object[] {3, "Blue \"Moon\"", "Ann", 12, 1999, 2001, "/art/3.png"});
			} else if (path.endsWith("/artists")) {
				c = new MatrixCursor(new String[] {"_id", "artist", "number_of_albums", "number_of_tracks"});
				c.addRow(new Object[] {5, "Ann", 2, 20});
			} else {
				c = new MatrixCursor(new String[] {"_id", "title", "album_id", "album", "artist_id", "artist", "duration", "_size"});
				c.addRow(new Object[] {7, "Song", 3, "Blue", 5, "Ann", 180000, 4096});
			}
			return c;
		}
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
			asked.add(uri);
			try {
				// Every file opened, whatever its URI, is a 4×4 picture of ARGB 0xffff0000, given
				// by its path.
				return ParcelFileDescriptor.open(new File(ImageTest.png(0xffff0000, 4, 4)), ParcelFileDescriptor.MODE_READ_ONLY);
			} catch (Exception e) { throw new RuntimeException(e); }
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void mediaQueryAnswersTheStoresRowsAsScriptArray() throws Exception {
		App app = App.start();
		Robolectric.setupContentProvider(Store.class, "media");
		String id = app.app("CreateMediaStore");
		app.call(id, "Msb.SetMediaCallback\fOnMedia");
		app.call(id, "Msb.QueryMediaAsync\f\f\fexternal");
		// id stays a number, while the other ids and the numeric columns are quoted strings. The
		// track's URI is built from the volume word and the row's _id, 7.
		App.sent("_Run(\"OnMedia([{id:7,title:\\\"Song\\\",albumId:\\\"3\\\",album:\\\"Blue\\\",artistId:\\\"5\\\",artist:\\\"Ann\\\","
				+ "duration:\\\"180000\\\",size:\\\"4096\\\",uri:\\\"content://media/external/audio/media/7\\\"}])\")");
	}

	@Test
	public void albumsArtistsAndArtFollowTheStorageWord() throws Exception {
		App app = App.start();
		Store.asked.clear();
		Robolectric.setupContentProvider(Store.class, "media");
		String id = app.app("CreateMediaStore");
		// "Internal" picks the internal volume regardless of case, and the quotes in the title are
		// escaped.
		assertEquals("[{id:3,album:\"Blue \\\"Moon\\\"\",artist:\"Ann\",numSongs:12,firstYear:\"1999\",lastYear:\"2001\",albumArt:\"/art/3.png\"}]",
				app.call(id, "Msb.QueryAlbums\f\f\fInternal"));
		assertEquals("[{id:5,artist:\"Ann\",numAlbums:2,numTracks:20}]", app.call(id, "Msb.QueryArtists\f\f\fEXTERNAL"));
		String img = app.app("CreateImageView", ImageTest.png(0xffffffff, 4, 4), "0.2", "0.2", "", "0", "0");
		// With song -1 and album 3, the art comes from albumart/3.
		assertEquals("true", app.call(id, "Msb.LoadAlbumArt\f" + img + "\f-1\f3\fexternal"));
		// With song 7 and album -1, the art comes from the track's own albumart path, and "phone"
		// picks the internal volume.
		assertEquals("true", app.call(id, "Msb.LoadAlbumArt\f" + img + "\f7\f-1\fphone"));
		// With both ids at -1, the answer is false and no URI is asked, as the list below shows.
		assertEquals("false", app.call(id, "Msb.LoadAlbumArt\f" + img + "\f-1\f-1\fexternal"));
		assertEquals(Arrays.asList("content://media/internal/audio/albums", "content://media/external/audio/artists",
				"content://media/external/audio/albumart/3", "content://media/internal/audio/media/7/albumart"), Store.asked.stream().map(Uri::toString).collect(java.util.stream.Collectors.toList()));
		// The red pixel of the opened file reached the ImageView's bitmap.
		assertEquals(0xffff0000, ((ImageViewIF) ChromeClient.deviceMap.get(img).data).bitmap.getPixel(0, 0));
	}

	// Only the fields asked for, comma separated in their fixed order, with no empty first field.
	@Test
	public void mediaMetadataListsTheFieldsAskedFor() {
		ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		// Asked as Title,Artist, yet Artist comes first, so the order is fixed by the code and not
		// by the request.
		assertEquals("Ann,Song", AndroidUtils.getMediaMetadata("/music/a.mp3", "Title,Artist"));
	}

	@Test
	public void envelopeSwitchedOnAfterAToneStaysSilent() throws Exception {
		App app = App.start();
		listen();
		String id = app.app("CreateSynth\fvcf,phaser,delay");
		app.call(id, "Syn.SetWaveform\fsquare");
		// 100 ms at 22050 Hz is 2205 samples, or 34 whole 64-sample blocks.
		app.call(id, "Syn.PlayTone\f440\f100");
		// Waits until the whole tone has been written before the envelope is switched.
		for (int i = 0; i < 500; i++) { synchronized (speaker) { if (speaker.size() > 34 * 64) break; } Thread.sleep(10); }
		app.call(id, "Syn.SetEnvelopeEnabled\ffalse");  // false switches it on
		// 300 ms gives any sound that the switch might start time to reach the speaker list.
		Thread.sleep(300);
		List<Double> s = played(id, 0);
		assertEquals(0.0, s.get(s.size() - 1), 0);
		// The last sample is silence, and the tone's block run is the only one.
		assertEquals(Arrays.asList(34 * 64), runs(s));
	}
}
