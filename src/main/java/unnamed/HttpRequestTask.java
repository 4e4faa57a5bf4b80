package unnamed;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

public class HttpRequestTask extends AsyncTask<HttpRequest, Void, HttpResponse2> implements HttpTaskListener {
  public HttpClient request;
  public HttpCallback callback;
  public Exception error;

  public HttpRequestTask(HttpClient request, HttpCallback callback) {
    this.request = request;
    this.callback = callback;
  }

  @Override
  public HttpResponse2 doInBackground(HttpRequest... params) {
    try {
      if (params == null || params.length <= 0) {
        throw new IllegalArgumentException("DoHttpRequestTask takes exactly one argument of type HttpRequest");
      }
      HttpRequest httpRequest = params[0];
      return request.execute(httpRequest);
    } catch (Exception e) {
      error = e;
      this.cancel(true);
      return null;
    }
  }

  @Override
  public void onPostExecute(HttpResponse2 res) {
    ScriptController.HttpRequestCallback handler = (ScriptController.HttpRequestCallback) callback;
    String body = res.body != null ? new String(res.body) : null;
    if (DebugConfig.enabled) {
      Log.d("Nxt", body);
    }
    if (handler.callbackName != null) {
      int status = res.statusCode;
      String encoded = Base64.encodeToString(body.getBytes(), Base64.NO_WRAP);
      // Hand the base64 encoded body back to the script, parsed as JSON when asked for.
      if (handler.options.contains("parse")) {
        handler.controller.execScript(handler.callbackName + "(false,JSON.parse(decodeURIComponent(escape(atob(\\\"" + encoded + "\\\")))))," + status + ")");
      } else {
        handler.controller.execScript(handler.callbackName + "(false,decodeURIComponent(escape(atob(\\\"" + encoded + "\\\")))," + status + ")");
      }
    }
  }

  @Override
  public void onCancelled() {
    ScriptController.HttpRequestCallback handler = (ScriptController.HttpRequestCallback) callback;
    error.printStackTrace();
    if (handler.callbackName != null) {
      String message = Base64.encodeToString(error.getMessage().getBytes(), Base64.NO_WRAP);
      handler.controller.execScript(handler.callbackName + "(true,decodeURIComponent(escape(atob(\\\"" + message + "\\\"))),0)");
    }
  }
}
