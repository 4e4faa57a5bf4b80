/*
 * Thread that serves a named local socket, one client at a time. It reads up to 1024 bytes from
 * each connection, decodes them to a string, passes that to the owning server's listener if one is
 * set, and then closes the connection.
 */
package unnamed;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.util.Log;

import com.lanrino.ioioscript.LocalSockServ;

import java.io.InputStream;

public class LocalSocketReceiver extends Thread
{
    public final LocalSockServ server;
    public LocalSocketReceiver(LocalSockServ serv) { server = serv; }
    @Override
    public void run() {
        // Any exception, including one raised while serving a single client, leaves the endless
        // loop and ends the thread; it is only logged.
        try {
            final LocalServerSocket socket = new LocalServerSocket(
                    "DsLocalSock");

            if (DebugFlags.enabled) Log.d("Nxt", "Server is ready.");
            while (true)
            {
                // accept blocks until a client connects, so the loop waits here between messages.
                LocalSocket receiver = socket.accept();
                if (receiver != null)
                {
                    InputStream sockIn = receiver.getInputStream();
                    if (DebugFlags.enabled) Log.d("Nxt", "LocalSockServ: GOT DATA");
                    final int size = 1024;
                    int nRead, totalByteCount;
                    byte[] data = new byte[size];
                    totalByteCount = 0;
                    // Append each chunk after the previous ones, up to the buffer size
                    while (totalByteCount < size
                            && (nRead = sockIn.read(data, totalByteCount, size - totalByteCount)) != -1) {
                        totalByteCount += nRead;
                    }
                    // Bytes are decoded with the platform default charset.
                    String s = new String(data, 0, totalByteCount);
                    if (DebugFlags.enabled) Log.d("Nxt", s);
                    if (this.server.listener != null)
                        this.server.listener.OnLocalSockMsg(s);
                    receiver.close();
                }
            }
        }
        catch(Exception ex) {Log.e("Nxt", "LocalSockServ server error: ", ex); }
    }
}
