/*
 * Configures and runs an embedded Jetty server for scripts. The constructor builds the server, one
 * connector and a servlet context with sessions, while the setters and registerCallback collect
 * routes, headers, folders and a session key. startServer must run after that setup: it builds a
 * handler list from the servlet context, optional rewrite rules and a no-cache static file
 * handler, adds an upload servlet when asked, and wraps everything in a ServerHandlerCollection
 * that also tracks connections. disconnect, listConnections and sendMessage go through that
 * collection, so they need startServer to have run first.
 */
package unnamed;

import android.util.Log;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;
import com.lanrino.ioioscript.IOIOScript;

import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.rewrite.handler.RewriteHandler;
import org.eclipse.jetty.rewrite.handler.RewritePatternRule;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.LazyList;
import org.eclipse.jetty.util.resource.Resource;

public class WebServer implements IBase {

    /**
     * These are static, so every instance shares one path and one event listener; creating a new
     * instance replaces the listener.
     */
    public static volatile String currentPath;
    public static IEvent event;

    public Server server;
    public ServletContextHandler context;
    public ServerHandlerCollection _serverHandlerCollection;
    public String rootDir = null;
    public String uploadDir = null;
    public String uploadHandler = null;
    public HandlerList handlers = new HandlerList();
    public String sessionKey = null;
    /**
     * Lower-cased once in the constructor; features are turned on by substring search, so any text
     * that contains a keyword enables that feature.
     */
    public String options;
    public HashMap<String, String> headers = new HashMap<String, String>();

    public WebServer(IEvent eventListener, int port, String options) {
        event = eventListener;
        // Locale.ROOT keeps the matching independent of the device language; a null options string
        // throws here.
        this.options = options.toLowerCase(Locale.ROOT);

        // Create the Jetty server
        if (DebugFlags.enabled) {
            Log.d("Nxt", "Creating Jetty server on port " + port);
        }
        server = new Server();

        // Create the Connector
        SelectChannelConnector c = new SelectChannelConnector();
        c.setPort(port);
        // The address to listen on is the setting "webserver.host" (all addresses when not set).
        c.setHost(System.getProperty("webserver.host"));
        // Idle connections are closed after 300000 ms, which is five minutes.
        c.setMaxIdleTime(300000);
        c.setMaxIdleTime(300000);

        // adds the Connector to the server
        server.setConnectors(new Connector[]{c});

        // Mounted at the root path, so servlet routes added later are matched from /.
        context = new ServletContextHandler(null, null, null, null, null, null);
        context.setSessionHandler(new SessionHandler());
        context.setContextPath("/");
    }

    @Override
    public void SetId(String id) {
    }

    public void addHeader(String header, String value) {
        headers.put(header, value);
    }

    public void registerCallback(String route, String jsonpCallback) {
        ServletHolder h = new ServletHolder(JsonpHandler.class);
        // Each route gets its own JsonpHandler servlet, which carries the callback name as an init
        // parameter.
        h.setInitParameter("callback", jsonpCallback);
        context.addServlet(h, route);
    }

    public void disconnect(String clientId, int id) {
        for (ServerHandlerCollection.ConnectionEntry item : _serverHandlerCollection.connections) {
            // A null clientId matches every address and a negative id matches every connection, so
            // disconnect(null, -1) drops all clients.
            if (((clientId == null || item.remoteAddress.equals(clientId)) && (id < 0 || id == item.id))) {
                item.connection.disconnect();
            }
        }
    }

    /**
     * Each connection adds an entry with its address in quotes and its id as a number; the keys
     * themselves are not quoted.
     */
    public String listConnections() {
        String str = "";
        for (ServerHandlerCollection.ConnectionEntry item : _serverHandlerCollection.connections) {
            if (str.length() > 0) {
                str = StringUtils.appendSeparator(str, ",");
            }
            StringBuilder sb = StringUtils.concatBuilder(str, "{remoteAddress:\"");
            sb.append(item.remoteAddress);
            sb.append("\",id:");
            str = StringUtils.appendInt(sb, item.id, "}");
        }
        return StringUtils.wrap("[", str, "]");
    }

    public void startServer() throws Exception {
        handlers.addHandler(context);
        // Each header entry becomes a rewrite pattern rule from the key path to the value, and the
        // rewrite handler is added after the context.
        if (!headers.isEmpty()) {
            RewriteHandler sc = new RewriteHandler();
            for (String path : headers.keySet()) {
                String value = this.headers.get(path);
                RewritePatternRule cm = new RewritePatternRule();
                cm.setPattern(path);
                cm.setReplacement(value);
                sc.addRule(cm);
            }
            handlers.setHandlers(LazyList.addToArray(handlers.getHandlers(), sc, Handler.class));
        }
        ResourceHandler defHandler = new NoCacheHandler();
        String filePath = this.rootDir;
        // Without setRootDir, files are served from the app's folder under /sdcard.
        if (this.rootDir == null) {
            filePath = AndroidUtils.mapPath("/sdcard/" + IOIOScript.appName, "");
        }
        defHandler.setResourceBase(filePath);
        if (options.indexOf("listdir") > -1) {
            defHandler.setDirectoriesListed(true);
        }
        if (options.indexOf("nowelcome") > -1) {
            defHandler.setWelcomeFiles(new String[]{"__index__.html"});
        } else {
            defHandler.setWelcomeFiles(new String[]{"index.html"});
        }
        handlers.setHandlers(LazyList.addToArray(handlers.getHandlers(), defHandler, Handler.class));
        // The folder and handler are passed as init parameters, so setUploadDir and
        // setUploadHandler must be called before startServer.
        if (options.indexOf("upload") > -1) {
            ServletHolder h = new ServletHolder(UploadServlet.class);
            h.setInitParameter("IsIDE", "no");
            h.setInitParameter("Folder", this.uploadDir);
            h.setInitParameter("OnUpload", this.uploadHandler);
            context.addServlet(h, "/upload");
        }
        this._serverHandlerCollection = new ServerHandlerCollection();
        server.setHandler(this._serverHandlerCollection);
        this._serverHandlerCollection.setHandler(handlers);
        this._serverHandlerCollection.options = options;
        // The ws_ checks below run from the smallest size upward, so if several are present the
        // smallest one wins; for example, ws_1m alone gives 1048576 bytes.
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
        // Copied here because setSessionKey can only reach the collection once it exists.
        _serverHandlerCollection.sessionKey = sessionKey;
        if (DebugFlags.enabled) {
            Log.d("Nxt", "Starting Jetty server...");
        }
        server.start();
    }

    public void sendMessage(String message, String clientIp, int id) {
        _serverHandlerCollection.send(message, clientIp, id);
    }

    public void setRootDir(String dir) {
        rootDir = AndroidUtils.mapPath(dir, IOIOScript.mainDir);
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
        uploadDir =  AndroidUtils.mapPath(dir, IOIOScript.mainDir);
    }

    /**
     * stop(false) leaves the server able to start again, while stop(true) also destroys it.
     */
    public void stop(boolean end) throws Exception {
        if (DebugFlags.enabled) {
            Log.d("Nxt", "Stopping Jetty server...");
        }
        server.stop();
        if (end) {
            server.destroy();
        }
    }

    public class NoCacheHandler extends ResourceHandler {
        @Override
        public void doResponseHeaders(HttpServletResponse response, Resource resource, String mimeType) {
            super.doResponseHeaders(response, resource, mimeType);
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Access-Control-Allow-Origin", "*");
        }
    }
}
