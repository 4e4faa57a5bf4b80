package unnamed;

import android.util.Log;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;
import com.lanrino.ioioscript.IOIOScript;

import java.util.HashMap;

import org.eclipse.jetty.server.nio.SelectChannelConnector;

public class WebServer implements IBase {

    public static volatile String currentPath;
    public static IEvent event;

    public JettyServer server;
    public RouteTable context;
    public ServerHandlerCollection _serverHandlerCollection;
    public String rootDir = null;
    public String uploadDir = null;
    public String uploadHandler = null;
    public HandlerChain handlers = new HandlerChain();
    public String sessionKey = null;
    public String options;
    public HashMap<String, String> headers = new HashMap<String, String>();

    public WebServer(IEvent event2, int port, String options2) {
        event = event2;
        options = options2.toLowerCase();

        // Create the Jetty server
        if (DebugFlags.enabled) {
            String tag = "Nxt";
            Log.d(tag, "Creating Jetty server on port " + port);
        }
        server = new JettyServer();

        // Create the Connector
        SelectChannelConnector c = new SelectChannelConnector();
        c.w = port;
        c.Q.setMaxIdleTime(300000);
        c.F = 300000;

        // adds the Connector to the server
        server.addConnectors(new ConnectorBase[]{c});

        context = new RouteTable(null, null, null, null, null, null);
        context.mode = 1;
        context.addPath("/");
    }

    @Override
    public void SetId(String str) {
    }

    public void addHeader(String header, String value) {
        headers.put(header, value);
    }

    public void registerCallback(String route, String jsonpCallback) {
        ServletBinding h = new ServletBinding(JsonpHandler.class);
        h.initParams.put("callback", jsonpCallback);
        context.addMapping(h, route);
    }

    public void disconnect(String clientId, int id) {
        for (ServerHandlerCollection.ConnectionEntry item : _serverHandlerCollection.connections) {
            if (((clientId == null || item.remoteAddress.equals(clientId)) && (id < 0 || id == item.id))) {
                item.connection.disconnect();
            }
        }
    }

    public String listConnections() {
        String str = "";
        for (ServerHandlerCollection.ConnectionEntry item : _serverHandlerCollection.connections) {
            if (str.length() > 0) {
                str = StringHelper.appendSeparator(str, ",");
            }
            StringBuilder sb = StringHelper.concatBuilder(str, "{remoteAddress:\"");
            sb.append(item.remoteAddress);
            sb.append("\",id:");
            str = StringHelper.appendInt(sb, item.id, "}");
        }
        return StringHelper.wrap("[", str, "]");
    }

    public void startServer() {
        handlers.addContext(context);
        if (!headers.isEmpty()) {
            SecurityConstraints sc = new SecurityConstraints();
            for (String path : headers.keySet()) {
                String value = this.headers.get(path);
                HeaderMapping cm = new HeaderMapping();
                cm.pathSpec = path;
                cm.constraint = value;
                sc.add(cm);
            }
            HandlerRegistry handlerRegistry = handlers;
            handlerRegistry.add(RegistrationUtil.createRegistration(handlerRegistry.filters, sc, ServletFilter.class));
        }
        StaticFileHandler defHandler = new NoCacheHandler();
        String filePath = this.rootDir;
        if (this.rootDir == null) {
            filePath = AndroidUtils.mapPath("/sdcard/" + IOIOScript.sdcardFolder, "");
        }
        defHandler.setResourceBase(filePath);
        if (options.indexOf("listdir") > -1) {
            defHandler.directoriesListed = true;
        }
        if (options.indexOf("nowelcome") > -1) {
            defHandler.welcomeFiles = new String[]{"__index__.html"};
        } else {
            defHandler.welcomeFiles = new String[]{"index.html"};
        }
        HandlerRegistry handlerRegistry2 = handlers;
        handlerRegistry2.add(RegistrationUtil.createRegistration(handlerRegistry2.filters, defHandler, ServletFilter.class));
        if (options.indexOf("upload") > -1) {
            ServletBinding h = new ServletBinding(UploadServlet.class);
            h.initParams.put("IsIDE", "no");
            h.initParams.put("Folder", this.uploadDir);
            h.initParams.put("OnUpload", this.uploadHandler);
            context.addMapping(h, "/upload");
        }
        this._serverHandlerCollection = new ServerHandlerCollection();
        server.addHandler(this._serverHandlerCollection);
        this._serverHandlerCollection.setHandlerList(handlers);
        this._serverHandlerCollection.options = options;
        _serverHandlerCollection.reflect = this._serverHandlerCollection.options.indexOf("reflect") > -1;
        // The buffer size is only changed when one of the ws_* options is given
        if (_serverHandlerCollection.options.contains("ws_64k")) {
            _serverHandlerCollection.bufferSize = 65536;
        } else if (_serverHandlerCollection.options.contains("ws_128k")) {
            _serverHandlerCollection.bufferSize = 131072;
        } else if (_serverHandlerCollection.options.contains("ws_512k")) {
            _serverHandlerCollection.bufferSize = 524288;
        } else if (_serverHandlerCollection.options.contains("ws_1m")) {
            _serverHandlerCollection.bufferSize = 1048576;
        } else if (_serverHandlerCollection.options.contains("ws_5m")) {
            _serverHandlerCollection.bufferSize = 5242880;
        } else if (_serverHandlerCollection.options.contains("ws_10m")) {
            _serverHandlerCollection.bufferSize = 10485760;
        }
        _serverHandlerCollection.sessionKey = sessionKey;
        if (DebugFlags.enabled) {
            Log.d("Nxt", "Starting Jetty server...");
        }
        server.start();
    }

    public void sendMessage(String message, String str2, int id) {
        _serverHandlerCollection.send(message, str2, id);
    }

    public void setRootDir(String dir) {
        rootDir = AndroidUtils.mapPath(dir, IOIOScript.defaultFolder);
    }

    public void setSessionKey(String key) {
        this.sessionKey = key;
        ServerHandlerCollection serverHandlerCollection = _serverHandlerCollection;
        if (serverHandlerCollection != null) {
            serverHandlerCollection.sessionKey = key;
        }
    }

    public void setUploadHandler(String handler) {
        this.uploadHandler = handler;
    }

    public void setCurrentPath(String path) {
        currentPath = path;
    }

    public void setUploadDir(String dir) {
        uploadDir =  AndroidUtils.mapPath(dir, IOIOScript.defaultFolder);
    }

    public void stop(boolean end) throws InterruptedException {
        if (DebugFlags.enabled) {
            String tag = "Nxt";
            Log.d(tag, "Stopping Jetty server...");
        }
        server.stop();
        if (end) {
            server.destroy();
        }
    }

    public class NoCacheHandler extends StaticFileHandler {
        @Override
        public void handle(ServletResponseView response, RequestInfo request, String str) {
            super.handle(response, request, str);
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Access-Control-Allow-Origin", "*");
        }
    }
}
