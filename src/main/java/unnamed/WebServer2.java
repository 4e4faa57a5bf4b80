/*
 * Runs an embedded Jetty server. The constructor creates it on the given port, and configure()
 * must follow to build the handler list, wrap it in a ServerHandlerCollection and start it. Until
 * configure() runs, server is null, so addPath and send fail, and the base setters only store
 * their value for configure() to copy across. stopServer stops Jetty and, when bfinal is true,
 * also destroys it.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.lanrino.ioioscript.IOIOScript;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.rewrite.handler.RewriteHandler;
import org.eclipse.jetty.rewrite.handler.RewritePatternRule;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.LazyList;
import org.eclipse.jetty.util.resource.Resource;

public class WebServer2
{
	public String resourceBase = null;
	public String tempBase = null;
	public ServerHandlerCollection server;
	public HandlerList handlers = new HandlerList();

	public Server jetty;

	public void configure() throws Exception
	{
		ResourceHandler res = new ResourceHandler() {
			@Override
			public void doResponseHeaders(HttpServletResponse response, Resource request, String requestUri) {
				super.doResponseHeaders(response, request, requestUri);
				response.setHeader("Pragma", "no-cache"); // HTTP 1.0
			}
		};

		// Rewrite rules for the /edit paths
		RewriteHandler rewriteHandler = new RewriteHandler();
		{
			RewritePatternRule rule = new RewritePatternRule();
			// These two rules send requests for /edit and for paths under /edit toward /.edit
			// before the later handlers see them.
			rule.setPattern("/edit");
			rule.setReplacement("/.edit");
			rewriteHandler.addRule(rule);
		}
		{
			RewritePatternRule rule = new RewritePatternRule();
			rule.setPattern("/edit/*");
			rule.setReplacement("/.edit");
			rewriteHandler.addRule(rule);
		}

		// HandlerList offers a request to its handlers in the order they were added and stops once
		// one handles it. The rewrite therefore runs before the file handler and the servlets.
		handlers.setHandlers(LazyList.addToArray(handlers.getHandlers(), rewriteHandler, Handler.class));

		res.setResourceBase(AndroidUtils.mapPath("/sdcard/" + IOIOScript.appName, ""));
		res.setDirectoriesListed(true);
		// For a directory, .redirect.html is served in preference to index.html. When neither
		// exists, the listing enabled above is shown.
		res.setWelcomeFiles(new String[] { ".redirect.html", "index.html" });
		handlers.setHandlers(LazyList.addToArray(handlers.getHandlers(), res, Handler.class));

		// The context starts with no handlers of its own. A SessionHandler is set next so the
		// servlets get sessions, and the context answers at the root path.
		ServletContextHandler lst = new ServletContextHandler(null, null, null, null, null, null);
		lst.setSessionHandler(new SessionHandler());
		lst.setContextPath("/");

		ServletHolder def = new ServletHolder(UploadServlet.class);
		ServletHolder ide = new ServletHolder(IdeHandler.class);

		lst.addServlet(def, "/upload");
		def.setInitParameter("IsIDE", "yes");

		lst.addServlet(ide, "/ide");

		handlers.setHandlers(LazyList.addToArray(handlers.getHandlers(), lst, Handler.class));

		server = new ServerHandlerCollection();
		jetty.setHandler(server);

		server.setHandler(handlers);

		// Bases set before configure() reach the collection here; setter calls made afterwards
		// update it directly.
		server.resourceBase = resourceBase;
		server.tempBase = tempBase;

		if (DebugFlags.enabled) {
			Log.d("Nxt", "Starting Jetty server...");
		}

		jetty.start();
	}

	public WebServer2(Context context, int port)
	{
		if (DebugFlags.enabled) {
			Log.d("Nxt", "Creating Jetty server on port " + port);
		}

		jetty = new Server(port);
		// The address to listen on is the setting "webserver.host" (all addresses when not set).
		jetty.getConnectors()[0].setHost(System.getProperty("webserver.host"));
	}

	public void addPath(String path) {
		server.send(path, null, -1);
	}

	/**
	 * Pushes debug and log text to every IDE connection; the same push as addPath.
	 */
	public void send(String text) {
		addPath(text);
	}

	public void setTempBase(String path) {
		this.tempBase = path;

		if (server != null)
			server.tempBase = path;
	}

	public void setResourceBase(String path) {
		this.resourceBase = path;

		if (server != null)
			server.resourceBase = path;
	}

	public void stopServer(boolean bfinal) throws Exception {
		if (DebugFlags.enabled) {
			Log.d("Nxt", "Stopping Jetty server...");
		}

		jetty.stop();

		if (bfinal) {
			jetty.destroy();
		}
	}
}
