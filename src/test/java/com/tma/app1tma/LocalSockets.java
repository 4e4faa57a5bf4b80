/*
 * Replaces Android's local server and client sockets under Robolectric so both ends of a
 * connection live in one process. Building a server registers a queue under its name in the shared
 * servers map. A client's connect looks up that queue, builds the server-side peer with one pipe
 * in each direction, and enqueues the peer, so accept hands peers out in arrival order. A server
 * must exist before a client connects.
 */
package com.tma.app1tma;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for Android's local (abstract-name) sockets, which the host Robolectric lacks: a server
 * socket takes the connections made to its name within this process, over piped streams.
 */
public final class LocalSockets {
	/**
	 * Peers not yet accepted, keyed by socket name. A second server built under the same name
	 * replaces the first one's queue.
	 */
	static final Map<String, BlockingQueue<LocalSocket>> servers = new ConcurrentHashMap<>();

	@Implements(LocalServerSocket.class)
	public static class Server {
		String name;

		@Implementation
		protected void __constructor__(String name) {
			this.name = name;
			servers.put(name, new LinkedBlockingQueue<>());
		}

		@Implementation
		protected LocalSocket accept() throws IOException {
			try {
				// Blocks until some connect enqueues a peer. An interrupt is turned into an
				// InterruptedIOException, so callers see it as an I/O failure.
				return servers.get(name).take();
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}

		@Implementation
		protected void close() {
			// Later connects to this name are refused; peers already handed out keep their
			// streams.
			servers.remove(name);
		}
	}

	@Implements(LocalSocket.class)
	public static class Socket {
		InputStream in;
		OutputStream out;

		@Implementation
		protected void connect(LocalSocketAddress address) throws IOException {
			BlockingQueue<LocalSocket> server = servers.get(address.getName());
			if (server == null) throw new IOException("Connection refused");
			LocalSocket peer = new LocalSocket();
			Socket other = Shadow.extract(peer);
			// What this socket writes arrives at the peer's input, and what the peer writes
			// arrives at this socket's input.
			PipedInputStream toServer = new PipedInputStream(), toClient = new PipedInputStream();
			out = new PipedOutputStream(toServer);
			other.out = new PipedOutputStream(toClient);
			in = toClient;
			other.in = toServer;
			// The peer is enqueued only after both ends' streams are set, so accept never returns
			// a socket without streams.
			server.add(peer);
		}

		@Implementation
		protected InputStream getInputStream() { return in; }

		@Implementation
		protected OutputStream getOutputStream() { return out; }

		@Implementation
		protected void close() throws IOException {
			// Closing the writing end lets the peer's reads return -1 once the pipe is drained.
			if (out != null) out.close();
		}
	}
}
