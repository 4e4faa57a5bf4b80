/*
 * Starts an external process from a command string and lets script code write to its stdin and
 * read its stdout and stderr. Reads happen either through direct calls or through a background
 * thread that forwards output to named script callbacks via the event sink. The constructor
 * chooses the environment: a fixed shell-style set for "busybox", a "|"-separated list, or a
 * minimal HOME and TMPDIR. It also chooses the launch method. The readers are created lazily and
 * shared by direct reads and the auto-receive thread; setting a callback starts that thread, and
 * terminate stops it and destroys the process.
 */
package unnamed;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.lanrino.ioioscript.ChromeClient;
import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Map;

public class ProcessBridge implements IBase {
  public ProcessBridge(
      Context context,
      IEvent eventSink,
      String command,
      String envVars,
      String dir,
      String format)
      throws IOException {

    this.eventSink = eventSink;
    // format must not be null. processType is matched by substring, so "combine" or "builder" can
    // appear anywhere in it, in any letter case.
    processType = format.toLowerCase(Locale.ROOT);

    String[] env;
    if (envVars != null) {
      // "busybox" is a keyword, not a variable list; it builds a fixed environment rooted under
      // the app's private files directory.
      if (envVars.equals("busybox")) {
        // Creates the home directory and its parents before launch; the boolean result of mkdirs
        // is not checked.
        new File("/data/data/com.example.scripthost/files/home").mkdirs();
        // The working directory only affects PWD here; the process directory stays as given.
        String workDir = dir;
        if (workDir == null)
          workDir = "/data/data/com.example.scripthost/files/home";

        String home = "HOME=" + "/data/data/com.example.scripthost/files/home";
        String prefix = "PREFIX=" + "/data/data/com.example.scripthost/files/usr";
        // If a platform variable is unset, string concatenation writes the text "null" after the
        // equals sign.
        String android_root = "ANDROID_ROOT=" + System.getenv("ANDROID_ROOT");
        String android_data = "ANDROID_DATA=" + System.getenv("ANDROID_DATA");
        String external_storage = "EXTERNAL_STORAGE=" + System.getenv("EXTERNAL_STORAGE");
        String pwd = "PWD=" + workDir;
        String path =
            "PATH="
                + "/data/data/com.example.scripthost/files/usr"
                + "/bin:"
                + "/data/data/com.example.scripthost/files/usr"
                + "/bin/applets";
        String tmpdir = "TMPDIR=" + "/data/data/com.example.scripthost/files/usr" + "/tmp";
        String ld_path =
            "LD_LIBRARY_PATH=" + "/data/data/com.example.scripthost/files/usr" + "/lib";
        env =
            new String[] {
                "TERM=xterm-256color",
                home,
                prefix,
                ld_path,
                "LANG=en_US.UTF-8",
                path,
                pwd,
                android_root,
                android_data,
                external_storage,
                tmpdir
            };
      } else {
        // Entries are "NAME=value" pairs separated by "|", so "A=1|B=2" gives two entries; the
        // ProcessBuilder branch needs an "=" in every entry.
        env = envVars.split("\\|");
      }
    } else {
      // Runtime.exec gives the child exactly these variables, while the ProcessBuilder branch adds
      // them on top of the inherited environment.
      env =
          new String[] {
              "HOME=" + context.getFilesDir().getPath(),
              "TMPDIR=" + context.getCacheDir().getPath(),
          };
    }
    File envDir = null;
    if (dir != null) {
      envDir = new File(dir);
    }
    if (DebugFlags.enabled)
      Log.d("Nxt", "Creating process...");
    // Here "|" separates a program from its arguments, not the stages of a pipeline. For example,
    // "ls|-l" runs ls with the single argument -l.
    if (processType.contains("combine")
        || processType.contains("builder")
        || command.contains("|")) {
      String sCmds[] = command.split("\\|");
      ProcessBuilder pb = new ProcessBuilder(sCmds);

      // Merging stderr into stdout makes the output reader receive both streams, in arrival order.
      if (processType != null && processType.contains("combine")) {
        pb.redirectErrorStream(true);
      }
      if (envDir != null)
        pb.directory(envDir);

      if (env != null) {
        Map<String, String> environment = pb.environment();
        for (String entry : env) {
          // A split limit of 2 keeps later "=" characters in the value. For example, "OPTS=a=b"
          // gives the name OPTS and the value a=b.
          String[] pair = entry.split("=", 2);
          environment.put(pair[0], pair[1]);
        }
      }
      this.process = pb.start();
    } else {
      // This form splits the command on whitespace, with no quoting, so an argument containing a
      // space becomes two arguments.
      this.process = Runtime.getRuntime().exec(command, env, envDir);
    }

    stdin = new DataOutputStream(this.process.getOutputStream());
  }

  @Override
  public void SetId(String id) {}

  /**
   * The flag is volatile because terminate writes it on one thread while the polling thread reads
   * it.
   */
  public volatile boolean receiving = false;

  public void startAutoReceive() {
    if (DebugFlags.enabled)
      Log.d("Nxt", "Starting Sys auto-receive thread");
    receiving = true;

    Thread t =
        new Thread(
            new Runnable() {
              @Override
              public void run() {
                try {
                  // Each pass checks ready() before reading, so the loop does not wait on an empty
                  // stream and sees the flag change; it then sleeps 1 ms.
                  while (receiving) {
                    if (stdoutReader != null && stdoutReader.ready()) {
                      // NoWait mode takes only the lines already available, and each one keeps its
                      // trailing "\n".
                      String s = readOutput(0, "NoWait");
                      if (s != null && s.length() > 0 && inputCallback != null) {
                        // Base64 lets any text, quotes and newlines included, sit inside the
                        // generated call. The event text looks like cb(atob(\"...\")), with the
                        // backslashes present literally.
                        String sEnc = Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
                        eventSink.OnEvent(inputCallback + "(atob(\\\"" + sEnc + "\\\"))");
                      }
                    }

                    if (stderrReader != null && stderrReader.ready()) {
                      String s = readError(0, "NoWait");
                      if (s != null && s.length() > 0 && errorCallback != null) {
                        String sEnc = Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
                        eventSink.OnEvent(errorCallback + "(atob(\\\"" + sEnc + "\\\"))");
                      }
                    }

                    Thread.sleep(1);
                  }

                  if (DebugFlags.enabled)
                    Log.d("Nxt", "Exiting Sys read thread");

                } catch (Exception e) {
                  // Any exception, such as an IOException from a closed stream, ends the thread
                  // after this log; receiving is not reset here.
                  Log.e("Nxt", "Sys AutoReceive failed!", e);
                }
              }
            });

    t.start();
  }

  public void terminate() {
    // The flag is cleared before the process is destroyed, so the polling thread leaves its loop
    // on its next pass.
    receiving = false;
    process.destroy();
  }

  public volatile BufferedReader stderrReader;
  public volatile BufferedReader stdoutReader;
  public volatile DataOutputStream stdin;
  public IEvent eventSink;
  public String processType;
  public String inputCallback;
  public String errorCallback;
  public Process process;

  /**
   * A limit of 0 means no line limit. Only "nowait" in options matters, in any case.
   * Waiting mode reads until the stream closes, and each line gets a trailing "\n".
   */
  public String readError(int limit, String options) throws IOException {
    // The option check is case-insensitive, so "NoWait" and "nowait" behave the same.
    boolean shouldWait = !options.toLowerCase(Locale.ROOT).contains("nowait");
    if (limit == 0)
      limit = Integer.MAX_VALUE;

    if (stderrReader == null)
      stderrReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));

    StringBuilder bldr = new StringBuilder();
    String line;
    if (shouldWait) {
      // limit-- is tested before readLine, so at most limit lines are read; limit 2 returns two
      // lines even when more are waiting. This mode blocks until a line arrives or the stream
      // ends.
      while (limit-- > 0 && ((line = stderrReader.readLine()) != null)) {
        bldr.append(line + "\n");
      }
    } else {
      // ready() only means a character is available, so readLine can still wait for the rest of a
      // partly written line; with nothing available the result is "".
      while (stderrReader.ready() && limit-- > 0 && ((line = stderrReader.readLine()) != null)) {
        bldr.append(line + "\n");
      }
    }

    return bldr.toString();
  }

  /**
   * Works the same way as readError, but for stdout. stdoutReader is shared with the auto-receive
   * thread, so lines read here never reach the input callback.
   */
  public String readOutput(int limit, String options) throws IOException {
    boolean shouldWait = !options.toLowerCase(Locale.ROOT).contains("nowait");

    if (limit == 0)
      limit = Integer.MAX_VALUE;

    if (stdoutReader == null) {
      stdoutReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    }

    StringBuilder bldr = new StringBuilder();
    String line;
    if (shouldWait) {
      while (limit-- > 0 && ((line = stdoutReader.readLine()) != null)) {
        bldr.append(line + "\n");
      }
    } else {
      while (stdoutReader.ready() && limit-- > 0 && ((line = stdoutReader.readLine()) != null)) {
        bldr.append(line + "\n");
      }
    }

    return bldr.toString();
  }

  public void write(String s) throws IOException {
    // The "@EOF@" sentinel writes a single zero byte and does not close stdin.
    if (s.equals("@EOF@")) {
      stdin.write(0);
    } else {
      // writeBytes keeps only the low eight bits of each char, so characters above U+00FF are
      // altered.
      stdin.writeBytes(s);
    }

    try {
      if (!ChromeClient.autoFlush) stdin.flush();
    } catch (IOException e) {
      throw e;
    }
  }

  /**
   * Returns the first character decoded from the file, or -1 if the file is empty.
   */
  public int readFileChar(String filename) throws IOException {
    FileReader fr = new FileReader(filename);
    int num = fr.read();
    fr.close();

    return num;
  }

  /**
   * The reader is created before the thread starts, because the polling loop skips any null
   * reader.
   */
  public void setErrorCallback(String callback) {
    errorCallback = callback;

    if (stderrReader == null)
      stderrReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));

    if (!receiving)
      startAutoReceive();
  }

  public void setInputCallback(String callback) {
    inputCallback = callback;

    if (stdoutReader == null)
      stdoutReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

    if (!receiving)
      startAutoReceive();
  }

  /**
   * FileWriter replaces any existing content and encodes with the platform default charset.
   */
  public void writeFile(String filename, String data) throws IOException {
    FileWriter fw = new FileWriter(filename);
    fw.write(data, 0, data.length());
    fw.close();
  }
}
