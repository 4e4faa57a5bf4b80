package com.tma.app1tma;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: runs the program in its host, Robolectric. Starts IOIOScript, sends each line of
 * the command file (-Dcommands=FILE; "id", a tab, the command, "\f" written as the two characters \f;
 * a line "wait", a tab, N waits N seconds; "//" starts a comment) through the bridge as the page's script
 * would, prints each answer and the script calls that the WebView received, and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void run() throws Exception {
		App app = App.start();
		int seen = printCalls(0);
		String file = System.getProperty("commands", "example.cmds");
		for (String line : Files.readAllLines(Paths.get(file))) {
			if (line.isEmpty() || line.startsWith("//")) continue;
			String[] parts = line.split("\t", 2);
			String cmd = parts.length > 1 ? parts[1].replace("\\f", "\f") : "";
			if (parts[0].equals("wait")) {
				long end = System.currentTimeMillis() + (long) (Float.parseFloat(cmd) * 1000);
				while (System.currentTimeMillis() < end) { App.idle(); Thread.sleep(50); }
			} else {
				String answer = app.call(parts[0], cmd);
				System.out.println("> " + parts[0] + " " + cmd.replace("\f", " | ") + "\n< " + answer);
			}
			seen = printCalls(seen);
		}
		View root = app.activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screen.png");
	}

	private static int printCalls(int from) {
		App.idle();
		List<String> calls = ScriptCalls.all();
		for (int i = from; i < calls.size(); i++) System.out.println("  script: " + calls.get(i));
		return calls.size();
	}
}
