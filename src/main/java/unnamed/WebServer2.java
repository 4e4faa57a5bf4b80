package unnamed;

import android.content.Context;
import android.util.Log;

import com.lanrino.ioioscript.IOIOScript;

public class WebServer2
{
	public String resourceBase = null;
	public String tempBase = null;
	public ServerHandlerCollection server;
	public ca0 handlers = new ca0();

	public q90 jetty;

	/**
	 * Must run once before addPath, which fails while server is null. Nothing is served until the
	 * final start call.
	 */
	public void configure()
	{
		ea0 res = new ea0() {
			@Override
			public void v(j40 response, fc0 request, String requestUri) {
				super.v(response, request, requestUri);
				// Added after the superclass call, so it is set on every response that call
				// produces.
				response.b("Pragma", "no-cache"); // HTTP 1.0
			}
		};

		// Constraint mappings for the /edit paths
		i80 sc = new i80();
		{
			h80 cm = new h80();
			cm.c = "/edit";
			cm.d = "/.edit";
			sc.z(cm);
		}
		{
			h80 cm = new h80();
			cm.c = "/edit/*";
			cm.d = "/.edit";
			sc.z(cm);
		}

		handlers.z(eb0.t(handlers.o, sc, j90.class));

		// Files are served from the app's own folder under /sdcard, named by IOIOScript.appName.
		res.w(AndroidUtils.mapPath("/sdcard/" + IOIOScript.appName, ""));
		res.s = true;
		res.q = new String[] { ".redirect.html", "index.html" };
		handlers.z(eb0.t(handlers.o, res, j90.class));

		ra0 lst = new ra0(null, null, null, null, null, null);
		lst.M = 1;
		lst.D("/");

		ta0 def = new ta0(UploadServlet.class);
		ta0 ide = new ta0(IdeHandler.class);

		lst.F(def, "/upload");
		def.k.put("IsIDE", "yes");

		lst.F(ide, "/ide");

		handlers.z(eb0.t(handlers.o, lst, j90.class));

		server = new ServerHandlerCollection();
		jetty.y(server);

		server.y(handlers);

		// Bases set before configure are applied here; later setter calls update the server
		// directly.
		server.resourceBase = resourceBase;
		server.tempBase = tempBase;

		if (DebugFlags.enabled) {
			Log.d("Nxt", "Starting Jetty server...");
		}

		jetty.start();
	}

	/**
	 * Only creates the server on the given port; configure starts it.
	 */
	public WebServer2(Context context, int port)
	{
		if (DebugFlags.enabled) {
			Log.d("Nxt", "Creating Jetty server on port " + port);
		}

		jetty = new q90(port);
	}

	public void addPath(String path) {
		server.add(path, null, -1);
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

	/**
	 * false only stops; true also calls destroy after the stop.
	 */
	public void stopServer(boolean bfinal) throws InterruptedException {
		if (DebugFlags.enabled) {
			Log.d("Nxt", "Stopping Jetty server...");
		}

		jetty.stop();

		if (bfinal) {
			jetty.destroy();
		}
	}
}
