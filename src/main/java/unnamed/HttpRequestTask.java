/*
 * Runs one HTTP request on a background thread through the client's tryMany and reports the
 * outcome to a script by firing a JavaScript call string through the controller in the callback. A
 * success reaches onPostExecute. Any exception is stored in error and the task cancels itself, so
 * onCancelled reports the failure instead. Both paths cast the callback to
 * ScriptController.HttpRequestCallback, so it must be one. Bodies and messages are base64 encoded
 * so they can be embedded in a quoted script string and decoded there.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.AsyncRequestExecutor;
import com.turbomanage.httpclient.HttpRequest;
import com.turbomanage.httpclient.HttpResponse;

public class HttpRequestTask extends AsyncTask<HttpRequest, Void, HttpResponse> implements AsyncRequestExecutor {
  public AsyncHttpClient request;
  public AsyncCallback callback;
  public Exception error;

  public HttpRequestTask(AsyncHttpClient client, AsyncCallback callback) {
    this.request = client;
    this.callback = callback;
  }

  @Override
  public HttpResponse doInBackground(HttpRequest... params) {
    try {
      // A missing or empty argument array is thrown and caught below, so it takes the failure
      // path. Only the first request is ever used.
      if (params == null || params.length <= 0) {
        throw new IllegalArgumentException("DoHttpRequestTask takes exactly one argument of type HttpRequest");
      }
      HttpRequest httpRequest = params[0];
      return request.tryMany(httpRequest);
    } catch (Exception e) {
      error = e;
      // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the null returned
      // here is never passed on.
      this.cancel(true);
      return null;
    }
  }

  @Override
  public void onPostExecute(HttpResponse res) {
    ScriptController.HttpRequestCallback handler = (ScriptController.HttpRequestCallback) callback;
    String body = res.getBody() != null ? new String(res.getBody()) : null;
    if (DebugFlags.enabled) {
      Log.d("Nxt", body != null ? body : "");
    }
    if (handler.callbackName != null) {
      int status = res.getStatus();
      // A null body is sent as an empty string. The script receives (false, text or parsed object,
      // HTTP status).
      String encoded = Base64.encodeToString((body != null ? body : "").getBytes(), Base64.NO_WRAP);
      // Hand the base64 encoded body back to the script, parsed as JSON when asked for.
      if (handler.options.contains("parse")) {
        handler.controller.fireEvent(handler.callbackName + "(false,JSON.parse(decodeURIComponent(escape(atob(\\\"" + encoded + "\\\"))))," + status + ")");
      } else {
        handler.controller.fireEvent(handler.callbackName + "(false,decodeURIComponent(escape(atob(\\\"" + encoded + "\\\")))," + status + ")");
      }
    }
  }

  /**
   * Starts the task on the given request (the AsyncRequestExecutor call of CookieHttpClient).
   */
  @Override
  public void execute(HttpRequest httpRequest) {
    super.execute(httpRequest);
  }

  @Override
  public void onCancelled() {
    ScriptController.HttpRequestCallback handler = (ScriptController.HttpRequestCallback) callback;
    error.printStackTrace();
    if (handler.callbackName != null) {
      String message = Base64.encodeToString((error.getMessage() != null ? error.getMessage() : error.toString()).getBytes(), Base64.NO_WRAP);
      // Failures call the script with true as the first argument and a status of 0.
      handler.controller.fireEvent(handler.callbackName + "(true,decodeURIComponent(escape(atob(\\\"" + message + "\\\"))),0)");
    }
  }
}
