/*
 * Carries a byte protocol over TCP behind the IBase and INetComms interfaces. Open closes any
 * earlier socket, connects, and caches the socket's input and output streams in fields that Send,
 * Receive and the timeout methods then use, so Open must succeed before those are called. Any send
 * or receive failure closes everything and is rethrown as a RuntimeException, while Close nulls
 * each field so that IsConnected reports false afterwards. Timeouts are exposed in seconds as
 * floats but kept by the socket in milliseconds. IsEnabled reports only whether Wi-Fi is
 * available.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.INetComms;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketConnection implements IBase, INetComms
{
	public OutputStream outputStream;
	public InputStream inputStream;
	public Socket socket;
	public Context context;
	
	public SocketConnection(Context context)
	{
		this.context = context;
	}

	@Override
	public void Close() {
		try {
        	// Streams are closed before the socket, and each field is nulled after its close so a
        	// later Close skips it; if any close throws, the remaining steps are skipped and only
        	// socket is cleared.
        	if (DebugFlags.enabled) Log.d("Nxt", "Closing TCP socket...");
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (Exception e) {
			Log.e("Nxt", "Failed to close socket.", e);
			socket = null;
		}
	}

	@Override
	public float GetTimeout()
	{
		try {
			// Milliseconds become seconds, e.g. 3000 gives 3.0; when socket is null or the call
			// fails, the exception is logged and 0 is returned.
			return socket.getSoTimeout()/1000f;
		} catch (Exception e) {
			Log.e("Nxt", "Failed to get timeout.", e);
			return 0f;
		}
	}

	@Override
	public boolean IsConnected() {
		if (socket == null) return false;
		// Socket.isConnected stays true after a connection once succeeded, even if the peer has
		// since closed it, so only Close nulling the field turns this false.
		return socket.isConnected();
	}

	@Override
	public boolean IsEnabled() 
    {
		ConnectivityManager networkManager = (ConnectivityManager)context.getSystemService(
		  Context.CONNECTIVITY_SERVICE);
		  // Only the Wi-Fi network type is consulted; other network types do not count.
		  if (!networkManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isAvailable()) 
		  {
		    return false;
		  }
		  else
		  {
			  return true;
		  }		
	}

	@Override
	public boolean IsFound(String id)
	{
		return true;
	}

	@Override
	public boolean Open(String host, int port) {
		try {
			// Closing first releases any previous socket and streams before new ones are assigned.
			Close();
        	if (DebugFlags.enabled) Log.d("Nxt", "Opening TCP socket...");
			socket = new Socket();
			InetSocketAddress address = new InetSocketAddress(host, port);
			// Connecting waits at most 7000 ms; afterwards reads block at most 3000 ms, and a
			// linger of 0 makes close reset the connection instead of waiting for unsent data.
			socket.connect(address, 7000);
	        socket.setSoTimeout(3000);
	        socket.setSoLinger(true, 0);
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
        	if (DebugFlags.enabled) Log.d("Nxt", "Connected.");
			return true;
		} catch (Exception e) {
			Log.e("Nxt", "Open socket failed!", e);
			// The partly built socket is released, so IsConnected reports false along with the
			// false return.
			Close();
			return false;
		}
	}

	@Override
	public int Receive(byte[] data) {
		try
		{
        	if (DebugFlags.enabled) Log.d("Nxt", "Receiving socket data...");
			// A single read fills at most data.length bytes and returns -1 at end of stream; a
			// timeout or I/O error closes the connection.
			return inputStream.read(data);
		}
		catch(Exception e)
		{
			Log.e("Nxt", "Receive failed.", e);
			Close();
			throw new RuntimeException(e);
		}
	}

	@Override
	public void Receive(byte[] data, int bytesToRead) {
		try
		{
        	if (DebugFlags.enabled) Log.d("Nxt", "Receiving socket data.  bytesToRead=" + bytesToRead);
			int i = 0;
			// read may return fewer bytes than asked, so the loop repeats; e.g. asking for 10 and
			// getting 6 then 4 fills data[0..9]. The end-of-stream exception is caught below as
			// well, so callers see it wrapped.
			while (bytesToRead > 0) {
				int n = inputStream.read(data, i, bytesToRead);
				if (DebugFlags.enabled) Log.d("Nxt", "  bytes read = " + n);
				if (n < 0) throw new RuntimeException("EOS");
				i += n;
				bytesToRead -= n;
				if (DebugFlags.enabled) Log.d("Nxt", "  bytes remaining = " + bytesToRead);
			}
		}
		catch(Exception e)
		{
			Log.e("Nxt", "Receive failed.", e);
			Close();
			throw new RuntimeException(e);
		}
	    Log.v("Nxt", "IN: " + data);
	}

	@Override
	public void RequestEnable() 
	{
	}

	@Override
	public void Send(byte[] data, boolean flush)
	{
		try
		{
        	if (DebugFlags.enabled) Log.d("Nxt", "Sending socket data...");
			outputStream.write(data);
			// Flushing only on request lets several Send calls be grouped before a single flush.
			if (flush) outputStream.flush();
		}
		catch(Exception e)
		{
			Log.e("Nxt", "Send failed.", e);
			Close();
			throw new RuntimeException(e);
		}
	}

	@Override
	public void SetId(String id) {
	}

	@Override
	public void SetTimeout(float timeout) {
		try {
			// Seconds become milliseconds with truncation, e.g. 2.5 gives 2500 and 0.0005 gives 0,
			// which the socket treats as no timeout; failures, including a missing socket, are
			// only logged.
			socket.setSoTimeout((int)(timeout * 1000));
		} catch (Exception e) {
			Log.e("Nxt", "Failed to set timeout.", e);
		}
	}

}
