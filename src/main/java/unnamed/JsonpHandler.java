package unnamed;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class JsonpHandler extends BaseHandler {

  @Override
  public void handle(ServletRequestView req, HttpResponse res) throws UnsupportedEncodingException {
    PrintWriter writer = res.getWriter();
    res.setHeader("Pragma", "no-cache");
    res.setHeader("Access-Control-Allow-Origin", "*");

    // Make the response a JSONP callback that we invoke on the Javascript page
    String params = "";
    for (Map.Entry entry : req.getParameterMap().entrySet()) {
      String key = (String) entry.getKey();
      String[] value = (String[]) entry.getValue();
      if (params.length() > 0) params = StringConcat.concat(params, ",");
      params = StringConcat.startBuilder(params, "\\\"").append(key.toString()).append("\\\":").toString();
      params = StringConcat.startBuilder(params, "\\\"").append(value[0].toString()).append("\\\"").toString();
    }
    String remote = "remoteAddress:\\\"" + req.getRemoteAddress() + "\\\"";
    String response = getInitParameter("callback") + "({" + params + "},{" + remote + "})";
    synchronized (JsonpHandler.class) {
      WebServer.currentPath = null;
      ScriptController controller = ScriptController.instance;
      controller.runScript(response, 1, controller.engine.webView, true);
      long time = System.currentTimeMillis();
      try {
        while (WebServer.currentPath == null && (System.currentTimeMillis() - time) < 3000L) {
          Thread.sleep(1L);
        }
      } catch (Exception ex) {}
    }
    writer.println(WebServer.currentPath != null ? WebServer.currentPath :"{\"status\":\"timeout\"}");

  }

  @Override
  public void handleRequest(ServletRequestView req, HttpResponse res) throws UnsupportedEncodingException {
    this.handle(req, res);
  }

}
