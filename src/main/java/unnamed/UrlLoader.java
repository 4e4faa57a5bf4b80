package unnamed;

import com.lanrino.ioioscript.IOIOScript;

public class UrlLoader implements Runnable {

   public final String path;
   public final IOIOScript script;

   public UrlLoader(IOIOScript script, String path) {

      this.script = script;
      this.path = path;
   }

   @Override
   public void run() {
      // Loads path wrapped in the script's safeRunUrlPrefix and runSuffix.
      this.script.webView.loadUrl(script.safeRunUrlPrefix + this.path + script.runSuffix);
   }
}
