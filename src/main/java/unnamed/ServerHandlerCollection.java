package unnamed;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketHandler;

/**
 * The outer handler of WebServer and WebServer2. WebSocket upgrade requests become connections,
 * each kept with an id and the client's address so that they can be listed, sent text and
 * disconnected; every other request goes on to the wrapped handler list.
 */
public class ServerHandlerCollection extends WebSocketHandler {
	public final List<ConnectionEntry> connections = new CopyOnWriteArrayList<ConnectionEntry>();
	public String options = "";
	// With "reflect" in the options, text from one connection is sent on to all connections.
	public boolean reflect = false;
	// Buffer and message size of the WebSocket connections; 0 keeps Jetty's defaults.
	public int bufferSize = 0;
	// When set, a WebSocket client must ask for this key as its protocol.
	public String sessionKey = null;
	public String resourceBase = null;
	public String tempBase = null;
	public int lastId = 0;

	public class ConnectionEntry implements WebSocket.OnTextMessage {
		public final String remoteAddress;
		public final int id;
		public WebSocket.Connection connection;

		public ConnectionEntry(String remoteAddress, int id) {
			this.remoteAddress = remoteAddress;
			this.id = id;
		}

		@Override
		public void onOpen(WebSocket.Connection conn) {
			connection = conn;
			connections.add(this);
			if (DebugFlags.enabled) Log.d("Nxt", "WebSocket open: " + remoteAddress + " id:" + id);
		}

		@Override
		public void onClose(int closeCode, String message) {
			connections.remove(this);
			if (DebugFlags.enabled) Log.d("Nxt", "WebSocket closed: " + remoteAddress + " id:" + id);
		}

		@Override
		public void onMessage(String data) {
			if (reflect) send(data, null, -1);
		}
	}

	@Override
	protected void doStart() throws Exception {
		if (bufferSize > 0) {
			getWebSocketFactory().setBufferSize(bufferSize);
			getWebSocketFactory().setMaxTextMessageSize(bufferSize);
			getWebSocketFactory().setMaxBinaryMessageSize(bufferSize);
		}
		super.doStart();
	}

	@Override
	public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {
		if (sessionKey != null && sessionKey.length() > 0 && !sessionKey.equals(protocol)) return null;
		synchronized (this) {
			lastId++;
			return new ConnectionEntry(request.getRemoteAddr(), lastId);
		}
	}

	/**
	 * Sends text to the connections from the given address (all when null) with the given id (all
	 * when below 0).
	 */
	public void send(String message, String clientIp, int id) {
		for (ConnectionEntry item : connections) {
			if ((clientIp == null || item.remoteAddress.equals(clientIp)) && (id < 0 || id == item.id)) {
				try {
					item.connection.sendMessage(message);
				}
				catch (Exception e) {
					Log.e("Nxt", "WebSocket send failed: " + e);
				}
			}
		}
	}
}
