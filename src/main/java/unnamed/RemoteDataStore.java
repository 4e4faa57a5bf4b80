/*
 * Loads and saves values on a remote store server through the ScriptController's HTTP request. The
 * result goes to a script callback, parsed as JSON. Each call first throttles so that at least
 * three seconds pass since the previous call. It then builds a JSON body with the store key, file
 * id, options and the fixed id "_data". The context argument is not kept.
 */
package unnamed;

import android.content.Context;

import com.lanrino.ioioscript.ChromeClient;
import com.lanrino.ioioscript.IBase;

public class RemoteDataStore implements IBase {
  // The store server is a setting: system property "remotestore.url", read when the store is made.
  private final String baseUrl = System.getProperty("remotestore.url", "http://203.0.113.10");

  public ScriptController controller;
  public String key;
  /**
   * Starting at 0 makes the first call's delta huge, so it never waits.
   */
  public long lastCallTime = 0;

  public RemoteDataStore(Context context, ScriptController controller, String key) {
    this.controller = controller;
    this.key = key;
  }

  @Override
  public void SetId(String id) {

  }

  // Keeps at least three seconds between requests, showing a loading dialog while waiting.
  public final void throttle() {
    // For example, a call 1000 ms after the previous one waits the remaining 2000 ms.
    long delta = System.currentTimeMillis() - lastCallTime;
    if (delta < 3000L) {
      controller.showLoadingDialog("", "", null);
      // On the script thread it simply sleeps. Otherwise doEvents waits while still letting other
      // events run.
      if (ChromeClient.useScriptThread) {
        try {
          Thread.sleep(3000L - delta);
        } catch (Exception ex) {
        }
      } else {
        AndroidUtils.doEvents((int)(3000L - delta));
      }
      controller.dismissDialog();
    }
    // The time is taken after any wait, so the next gap is measured from when this request
    // actually went out.
    lastCallTime = System.currentTimeMillis();
  }


  public void load(String id, String callback, String storeOptions) throws Exception {
    throttle();
    String requestData = StringUtils.appendAndFinish(new StringBuilder().append("{\"key\":\"").append(this.key).append("\",\"file\":\"").append(id)
        .append("\",\"options\":\""), storeOptions, "\",\"id\":\"_data\"}");
    controller.httpRequest("json", baseUrl, "/store/load", requestData, callback, null, "parse");
  }

  public void save(String id, String value, String callback, String storeOptions) throws Exception {
    throttle();
    // The value is written into the body without quotes, so it must already be JSON text.
    String requestData = StringUtils.appendFourAndFinish(new StringBuilder().append("{\"key\":\"").append(this.key).append("\",\"file\":\"").append(id)
        .append("\",\"options\":\""), storeOptions, "\",\"id\":\"_data\",\"value\":", value, "}");
    controller.httpRequest("json", baseUrl, "/store/save", requestData, callback, null, "parse");
  }
}
