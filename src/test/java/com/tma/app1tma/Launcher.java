package com.tma.app1tma;

import android.graphics.Bitmap;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import unnamed.AndroidUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start command: runs the program in its host, Robolectric. Starts IOIOScript, sends each line of
 * the command file (-Dcommands=FILE; "id", a tab, the command, "\f" written as the two characters \f;
 * a line "wait", a tab, N waits N seconds; "//" starts a comment) through the bridge as the page's script
 * would, prints each answer and the script calls that the WebView received, then the activities and
 * services it started, the alarms it set and the jobs it scheduled, and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void run() throws Exception {
		App app = App.start();
		hostMedia();
		int seen = printCalls(0);
		String file = System.getProperty("commands", "example.cmds");
		for (String line : Files.readAllLines(Paths.get(file))) {
			if (line.isEmpty() || line.startsWith("//")) continue;
			String[] parts = line.split("\t", 2);
			String cmd = parts.length > 1 ? parts[1].replace("\\f", "\f") : "";
			if (parts[0].equals("wait")) {
				long end = System.currentTimeMillis() + (long) (Float.parseFloat(cmd) * 1000);
				while (System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); Thread.sleep(50); }
			} else {
				String answer = app.call(parts[0], cmd);
				System.out.println("> " + parts[0] + " " + cmd.replace("\f", " | ") + "\n< " + answer);
			}
			seen = printCalls(seen);
		}
		for (Intent started; (started = shadowOf(app.activity).getNextStartedActivity()) != null; )
			System.out.println("started activity: " + started.toUri(0)
					+ (started.hasExtra(Intent.EXTRA_INTENT) ? " for " + started.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).toUri(0) : ""));
		for (Intent started; (started = shadowOf(app.activity.getApplication()).getNextStartedService()) != null; )
			System.out.println("started service: " + started.toUri(0));
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.activity.getSystemService(AlarmManager.class)).getScheduledAlarms())
			System.out.println("alarm at " + alarm.getTriggerAtMs() + ": " + shadowOf(alarm.operation).getSavedIntent().toUri(0));
		for (JobInfo job : app.activity.getSystemService(JobScheduler.class).getAllPendingJobs())
			System.out.println("job " + job.getId() + " after " + job.getMinLatencyMillis() + " ms: " + job.getService().getClassName());
		View root = app.activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		root.draw(canvas);
		// Dialogs are windows of their own: each showing one is drawn over the activity where its window sits.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (!dialog.isShowing()) continue;
			View view = dialog.getWindow().getDecorView();
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb((int) (255 * lp.dimAmount), 0, 0, 0));
			int save = canvas.save();
			canvas.translate((lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT ? lp.x : (root.getWidth() - view.getWidth()) / 2f,
					(lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? lp.y : (root.getHeight() - view.getHeight()) / 2f);
			view.draw(canvas);
			canvas.restoreToCount(save);
		}
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screen.png");
	}

	/** The host's microphone delivers a quiet tone in real time, and its media player knows the length of the WAV files in the app folder. */
	private static void hostMedia() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
				for (int i = 0; i < size; i += 2) { buf[off + i] = 0; buf[off + i + 1] = (byte) ((i & 8) == 0 ? 0x20 : 0xe0); }
				try { Thread.sleep(size * 1000L / 16000); } catch (InterruptedException e) { }
				return size;
			}
		});
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			File[] files = new File(AndroidUtils.mapPath("/sdcard/x", "")).getParentFile().listFiles();
			for (File f : files == null ? new File[0] : files) {
				if (!f.getName().endsWith(".wav") || !DataSource.toDataSource(f.getPath()).equals(source)) continue;
				try (RandomAccessFile wav = new RandomAccessFile(f, "r")) {
					wav.seek(28);
					int byteRate = Integer.reverseBytes(wav.readInt());
					return new ShadowMediaPlayer.MediaInfo((int) ((f.length() - 44) * 1000 / Math.max(byteRate, 1)), 0);
				} catch (Exception e) {
					return null;
				}
			}
			return null;
		});
	}

	private static int printCalls(int from) throws InterruptedException {
		Thread.sleep(100); // script calls reach the WebView through the app's event thread
		App.idle();
		List<String> calls = ScriptCalls.all();
		for (int i = from; i < calls.size(); i++) System.out.println("  script: " + calls.get(i));
		return calls.size();
	}
}
