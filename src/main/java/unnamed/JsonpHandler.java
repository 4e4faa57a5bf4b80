/*
 * Turns each GET or POST into a script call on the app's web view and writes back the script's
 * answer. Every request parameter becomes an escaped key/value pair in an object literal. That
 * object and the remote address are passed to the function named by the "callback" init parameter.
 * The handler clears WebServer.currentPath, fires the call, and polls for up to three seconds
 * until currentPath is set. It then writes currentPath, or a timeout status if it is still unset.
 */
package unnamed;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JsonpHandler extends HttpServlet {

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
    PrintWriter writer = res.getWriter();
    res.setHeader("Pragma", "no-cache");
    res.setHeader("Access-Control-Allow-Origin", "*");

    // Make the response a JSONP callback that we invoke on the Javascript page
    String params = "";
    for (Map.Entry entry : req.getParameterMap().entrySet()) {
      String key = (String) entry.getKey();
      String[] value = (String[]) entry.getValue();
      if (params.length() > 0) params = StringUtils.concat(params, ",");
      params = StringUtils.startBuilder(params, "\\\"").append(escapeScript(key.toString())).append("\\\":").toString();
      // Only the first value of a repeated parameter is passed on.
      params = StringUtils.startBuilder(params, "\\\"").append(escapeScript(value[0].toString())).append("\\\"").toString();
    }
    String remote = "remoteAddress:\\\"" + req.getRemoteAddr() + "\\\"";
    String response = getInitParameter("callback") + "({" + params + "},{" + remote + "})";
    // The class-wide lock keeps concurrent requests from clearing or reading each other's
    // currentPath.
    synchronized (JsonpHandler.class) {
      WebServer.currentPath = null;
      ScriptController controller = ScriptController.instance;
      controller.fireEventInternal(response, 1, controller.chromeClient.webView, true);
      long time = System.currentTimeMillis();
      try {
        // Polls every millisecond. An interrupt ends the wait early and falls through to the
        // timeout reply.
        while (WebServer.currentPath == null && (System.currentTimeMillis() - time) < 3000L) {
          Thread.sleep(1L);
        }
      } catch (Exception ex) {}
      writer.println(WebServer.currentPath != null ? WebServer.currentPath :"{\"status\":\"timeout\"}");
    }

  }

  private static String escapeScript(String s) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c < 128 && Character.isLetterOrDigit(c)) sb.append(c);
      else sb.append(String.format("\\\\u%04x", (int) c));
    }
    return sb.toString();
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // POST bodies are handled exactly like GET, through the same parameter map.
    this.doGet(req, res);
  }

}
