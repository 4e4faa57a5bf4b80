/*
 * Connects a script layer to a byte link over TCP or Bluetooth through INetComms, or to UDP
 * sockets, and turns incoming data into call strings passed to IEvent.OnEvent, with failures sent
 * to OnError. The constructor picks the link from the bearer string; one-shot methods read or send
 * on the caller's thread, while autoReceive, autoReceiveDatagram, receiveVideo and the download
 * methods run on new threads. The looping threads share the running flag, which disconnect clears.
 * setDataMode and setFraming set the byte format and message boundaries that processAutoByte
 * applies to streamed data. downloadFile and receiveFileWait receive a length-prefixed file
 * through receiveFile, and downloadFile adds a progress notification whose Cancel broadcast stops
 * the transfer through cancelState.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.widget.RemoteViews;

import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;
import com.lanrino.ioioscript.INetComms;
import com.lanrino.ioioscript.ImageViewIF;
import com.lanrino.ioioscript.NotifyClickAct;
import com.tma.app1tma.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Locale;

public final class NetClient implements IBase {
   /**
    * Shared stop flag for all three looping threads (autoReceive, autoReceiveDatagram,
    * receiveVideo); each checks it at the top of every pass, and disconnect clears it, so one flag
    * stops all of them.
    */
   public boolean running = false;
   public String startDelimiter;
   /**
    * When true, stream messages carry a 4-byte little-endian length header on both send and
    * receive; the constructor clears it for any bearer containing "raw".
    */
   public boolean lengthPrefixed = true;
   public Context context;
   public IEvent eventListener;
   public String transport;
   public INetComms comms;
   public String connectEvent;
   public String downloadEvent;
   public NotificationManager notificationManager;
   public Context appContext;
   public String receiveEvent;
   /**
    * Set to 1 only by cancelReceiver and reset to 0 at the start of receiveFile; a nonzero value
    * ends the chunk loop and makes the download paths report -1 instead of 0.
    */
   public int cancelState = 0;
   /**
    * Static, so IDs keep counting up across all instances; downloadFile pre-increments it, so the
    * first notification ID is 1.
    */
   public static int notificationId;
   public int progress = 0;
   public DatagramSocket sendSocket;
   public DatagramSocket receiveSocket;
   public DatagramPacket sendPacket;
   public DatagramPacket receivePacket;
   public byte[] receiveBuffer;
   public WifiManager wifiManager;
   public String lastHost;
   public int lastPort = 0;
   /**
    * Once true, autoReceive reads the stream one byte at a time through processAutoByte instead of
    * whole messages; setFraming and setDataMode set it and nothing here clears it.
    */
   public boolean framingConfigured = false;
   /**
    * Accumulator for the message being built by processAutoByte; volatile so a reset from
    * clearPending on another thread is seen by the receive thread.
    */
   public volatile String pendingText = "";
   public String endDelimiter = null;
   public boolean hexMode = false;
   public boolean intMode = false;
   public boolean textMode = true;
   /**
    * Bytes per fired message in fixed-size framing; 0 or 1 lets each byte fire on its own unless
    * an end delimiter is set.
    */
   public int messageSize = 0;
   /**
    * Longest idle gap in milliseconds allowed between framed bytes before partial data is dropped;
    * 0 turns the check off.
    */
   public long timeoutMs = 0;
   public long lastActivity = 0;
   /**
    * Frame assembly buffer for receiveVideo, allocated once and reused; videoOffset marks how much
    * of it the current frame fills.
    */
   public byte[] videoBuffer;
   public int videoOffset = 0;
   public int videoPacketCount = 0;

   /**
    * Opens the link through comms and turns any exception into an OnError report with a false
    * result, so callers only need to check the boolean.
    */
   public static boolean connect(NetClient client, String host, int port) {
      boolean connected = false;

      try {
         connected = client.comms.Open(host, port);
      } catch (Exception e) {
         client.eventListener.OnError("Connect failed: " + e);
      }

      return connected;
   }

   /**
    * Turns one received byte into text in the current data mode, then either fires receiveEvent
    * with it or adds it to pendingText until a delimiter or size rule completes a message. An end
    * delimiter takes precedence over messageSize when both are set, and with neither set every
    * byte fires on its own.
    */
   public static void processAutoByte(NetClient client, byte b) {
      // Reset partial data if the gap since the last byte exceeded the timeout
      if (client.timeoutMs > 0 && System.currentTimeMillis() - client.lastActivity > client.timeoutMs) {
         // Discard any partial data
         client.pendingText = "";
      }
      client.lastActivity = System.currentTimeMillis();

      String chunk;
      // Hex mode gives two uppercase digits (byte 0x0B becomes "0B"), text mode one character per
      // byte value, and int mode "0x" plus unpadded lowercase hex ("0xb"); delimiters from
      // setFraming must be in the same form to match.
      if (client.hexMode) chunk = String.format("%02X", (int) b & 0xFF);
      else if (client.textMode) chunk = Character.toString((char) (b & 0xFF));
      else chunk = "0x" + Integer.toHexString((int) b & 0xFF);

      // End-of-message delimiter detection
      if (client.endDelimiter != null) {
         // startDelimiter is consulted only inside this end-delimiter branch, and a match drops
         // whatever was gathered so far.
         if (chunk.equals(client.startDelimiter)) {
            // Start delimiter detected — discard partial data and begin new message
            client.pendingText = "";
            chunk = null;
         } else if (chunk.equals(client.endDelimiter)) {
            // End delimiter detected — fire event with accumulated data
            chunk = client.pendingText;
            client.pendingText = "";
         } else {
            // Accumulate data
            if (!client.textMode && client.pendingText.length() > 0)
               client.pendingText += ",";
            // Text mode joins characters directly, while hex and int modes separate items with
            // commas, e.g. hex bytes 0x01 then 0x02 give "01,02".
            client.pendingText += chunk;
            chunk = null; // Don't fire event yet
         }
      } else if (client.messageSize > 1) {
         // Fixed-size firing: accumulate until N bytes received, then fire
         if (!client.textMode && client.pendingText.length() > 0)
            client.pendingText += ",";
         client.pendingText += chunk;

         // Expected length of accumulated data
         int expectedLength = client.messageSize;
         if (!client.textMode) {
            // Hex example with messageSize 3: 3 + 2 commas = 5, then 3 + 5 = 8, which is the
            // length of "AA,BB,CC".
            expectedLength = client.messageSize + (client.messageSize - 1); // N items + (N-1) commas
            if (client.hexMode) {
               expectedLength = client.messageSize + expectedLength; // 2 chars/byte
            } else {
               // Each byte string is like "0x7B" or "0x7" = 3 or 4 chars, so count the items instead
               expectedLength = client.pendingText.split(",").length >= client.messageSize ? client.pendingText.length() : Integer.MAX_VALUE;
            }
         }

         if (client.pendingText.length() >= expectedLength) {
            chunk = client.pendingText;
            client.pendingText = "";
         } else {
            chunk = null; // Don't fire yet
         }
      }

      // ISO-8859-1 maps each char from 0 to 255 back to a single byte, and Base64 lets the script
      // side rebuild it with atob; the quotes around the Base64 text go out backslash-escaped.
      if (chunk != null && client.receiveEvent != null) {
         String encoded = android.util.Base64.encodeToString(chunk.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), android.util.Base64.NO_WRAP);
         client.eventListener.OnEvent(client.receiveEvent + "(atob(\\\"" + encoded + "\\\"))");
      }
   }

   /**
    * Reads one message from the stream link and decodes it with the given charset, returning null
    * after an OnError report when anything throws.
    */
   public static String receiveTextFrom(NetClient client, String encoding) {
      String textData = null;

      try {
         byte headerSize = 4;
         int messageSize;
         if (client.lengthPrefixed) {
            byte[] sizeBytes = new byte[headerSize];
            client.comms.Receive(sizeBytes, headerSize);
            // Little-endian length: header bytes 10 00 00 00 give 16, and 2C 01 00 00 give 300.
            messageSize = sizeBytes[0] & 255 | (sizeBytes[1] & 255) << 8 | (sizeBytes[2] & 255) << 16 | (sizeBytes[3] & 255) << 24;
            if (DebugFlags.enabled) {
               Log.d("Nxt", "MsgSize=" + messageSize);
            }

            // Sizes above 1024000 close the whole client through disconnect and return null; a
            // header with its top bit set decodes as negative, passes this test and then fails at
            // the array allocation, landing in the catch below.
            if (messageSize > 1024000) {
               if (DebugFlags.enabled) {
                  Log.d("Nxt", "INVALID MESSAGE SIZE.");
               }

               client.disconnect();
            } else {
               byte[] data = new byte[messageSize];
               client.comms.Receive(data, messageSize);
               textData = new String(data, encoding);
            }
         } else {
            // Raw mode has no framing: a one-byte read, then whatever a single Receive(buffer)
            // call yields, up to 65536 bytes, makes one message.
            byte[] firstByte = new byte[1];
            client.comms.Receive(firstByte, 1);
            byte[] buffer = new byte[65536];
            messageSize = client.comms.Receive(buffer);
            // A negative count yields null, and the first byte already read is dropped with it.
            if (messageSize > -1) {
               textData = new String(firstByte, encoding) + new String(buffer, 0, messageSize, encoding);
            }
         }
      } catch (Exception e) {
         client.eventListener.OnError("ReceiveText failed: " + e);
      }

      return textData;
   }

   /**
    * Picks the link by substring of the lowercased bearer, checked in the order tcp, bt, udp, so
    * "tcp-raw" gives a socket link without length prefixes. On API levels below 5 a Bluetooth
    * bearer returns early with comms left null, and a UDP bearer never sets comms; UDP work goes
    * through the datagram methods, which hold their own sockets.
    */
   public NetClient(Context context, IEvent sink, String bearer) {
      this.context = context;
      this.eventListener = sink;
      this.transport = bearer.toLowerCase();
      if (this.transport.contains("raw")) {
         this.lengthPrefixed = false;
      }

      if (this.transport.contains("tcp")) {
         this.comms = new SocketConnection(this.context);
      } else if (this.transport.contains("bt")) {
         int currentapiVersion = Integer.parseInt(Build.VERSION.SDK);
         if (currentapiVersion < 5) {
            return;
         }

         this.comms = new BluetoothLink(this.context);
      } else if (this.transport.contains("udp")) {
         if (DebugFlags.enabled) {
            Log.d("Nxt", "Transport = UDP");
         }

         // The WifiManager is kept for getBroadcastAddress; the multicast lock lets the Wi-Fi
         // interface pass multicast datagrams to the app.
         this.wifiManager = (WifiManager)context.getSystemService("wifi");
         android.net.wifi.WifiManager.MulticastLock lock = this.wifiManager.createMulticastLock("Nxt_udp");
         lock.acquire();
      }

   }

   /**
    * Framing types match by substring: "size" sets messageSize from param1, "end" sets an end
    * delimiter, "start-end" sets both, and anything else clears all framing. Delimiters are
    * converted using the current data mode, so setDataMode must come first; in int mode a decimal
    * string like "10" becomes "0xa" to match what processAutoByte produces.
    */
   public void setFraming(String type, String param1, String param2) {
      try {
         type = type.toLowerCase(Locale.ROOT);
         if (type.indexOf("size") > -1) {
            this.messageSize = Integer.parseInt(param1);
         } else if (type.indexOf("end") > -1) {
            if (!this.textMode && !this.hexMode) param1 = "0x" + Integer.toHexString(Integer.parseInt(param1) & 0xFF);
            this.endDelimiter = param1;
            // "start-end" also contains "end", which is how it reaches this branch; param1 is
            // first stored as end and param2 as start, and the swap leaves startDelimiter = param1
            // and endDelimiter = param2.
            if (type.indexOf("start-end") > -1) {
               // Start and end delimiters
               this.startDelimiter = (this.textMode || this.hexMode) ? param2 : "0x" + Integer.toHexString(Integer.parseInt(param2) & 0xFF);
               // Swap so that the first parameter is the start delimiter and the second the end delimiter
               String temp = this.startDelimiter;
               this.startDelimiter = this.endDelimiter;
               this.endDelimiter = temp;
            }
         } else {
            // Clearing framing still marks it configured, so autoReceive keeps reading byte by
            // byte and each byte fires separately.
            this.messageSize = 0;
            this.endDelimiter = null;
            this.startDelimiter = null;
         }

         // Reached only when parsing succeeded; a bad number goes to OnError instead. Setting one
         // framing field leaves the others as they were.
         this.framingConfigured = true;
      } catch (Exception e) {
         this.eventListener.OnError("SetFraming failed: " + e);
      }

   }

   /**
    * Takes seconds: the link gets the float as is, and 1.5 becomes 1500 ms for the byte-gap check
    * in processAutoByte. autoReceive overrides the link timeout with 60 seconds on each pass but
    * leaves timeoutMs alone.
    */
   public void setTimeout(float timeout) {
      this.comms.SetTimeout(timeout);
      this.timeoutMs = (long) (timeout * 1000);
   }

   public final void updateProgress(Notification notification, int progress, String path) {
      Intent viewIntent;
      if (progress == 100) {
         viewIntent = new Intent("android.intent.action.VIEW");
         Uri uri = Uri.fromFile(new File(path));
         viewIntent.setDataAndType(uri, "audio/*");
         notification.contentIntent = PendingIntent.getActivity(this.context, 0, viewIntent, 0);
         notification.contentView.setTextViewText(R.id.message_text, "Select to play file");
         this.context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
      }

      notification.contentView.setProgressBar(R.id.status_progress, 100, progress, false);
      this.notificationManager.notify(notificationId, notification);
   }

   @Override
   public void SetId(String id) {
   }

   /**
    * Starts a background loop that reconnects while the link is down and otherwise receives, until
    * running is cleared. Any exception ends the loop and the thread after one OnError report. The
    * returned true only means the thread was started.
    */
   public boolean autoReceive(final String host, final int port, final String charset) {
      this.running = true;
      final NetClient client = this;
      (new Thread(new Runnable() {
         @Override
         public void run() {
            try {
               while(NetClient.this.running) {
                  if (!NetClient.this.comms.IsConnected()) {
                     boolean connected = NetClient.connect(client, host, port);
                     if (!connected && DebugFlags.enabled) {
                        Log.d("Nxt", "Connect failed");
                     }

                     // connectEvent fires on every attempt, so a host that stays down yields a
                     // "(false)" event about once a second.
                     if (NetClient.this.connectEvent != null) {
                        NetClient.this.eventListener.OnEvent(NetClient.this.connectEvent + "(" + connected + ")");
                     }

                     if (!connected) {
                        Thread.sleep(1000L);
                     }
                  } else {
                     // Reset on every pass, so a 60 second link timeout applies while receiving
                     // here regardless of setTimeout.
                     NetClient.this.comms.SetTimeout(60.0F);
                     if (NetClient.this.framingConfigured) {
                        // Framed mode: process the stream one byte at a time
                        byte[] singleByte = new byte[1];
                        NetClient.this.comms.Receive(singleByte, 1);
                        NetClient.processAutoByte(NetClient.this, singleByte[0]);
                     } else {
                        // Unframed mode: receive whole messages
                        String text = NetClient.receiveTextFrom(client, charset);
                        if (text != null && client.receiveEvent != null) {
                           String encoded;
                           // Length-prefixed text is re-encoded as UTF-8 and the script side
                           // undoes that with the escape/decodeURIComponent pair after atob; raw
                           // text uses the platform default charset and plain atob.
                           if (NetClient.this.lengthPrefixed) {
                              encoded = android.util.Base64.encodeToString(text.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
                              client.eventListener.OnEvent(NetClient.this.receiveEvent + "(unescape(decodeURIComponent(escape(atob(\\\"" + encoded + "\\\")))))");
                           } else {
                              encoded = android.util.Base64.encodeToString(text.getBytes(), android.util.Base64.NO_WRAP);
                              client.eventListener.OnEvent(NetClient.this.receiveEvent + "(atob(\\\"" + encoded + "\\\"))");
                           }
                        }
                     }
                  }
               }
            } catch (Exception e) {
               client.eventListener.OnError("AutoReceive failed: " + e);
            }

         }
      })).start();
      return true;
   }

   /**
    * Drops a partly gathered framed message, so the next byte starts a new one.
    */
   public void clearPending() {
      this.pendingText = "";
   }

   /**
    * Android throws IllegalArgumentException for a receiver that is not registered, which is the
    * case once cancelReceiver has unregistered itself after a Cancel; ignoring it lets both paths
    * call this.
    */
   private void unregisterCancelReceiver() {
      try {
         this.context.unregisterReceiver(this.cancelReceiver);
      } catch (IllegalArgumentException e) {
      }
   }

   /**
    * Connects on a new thread and returns true at once; the actual outcome goes only to
    * connectEvent as (true) or (false).
    */
   public boolean connectAsync(final String host, final int port) {
      (new Thread(new Runnable() {
         @Override
         public void run() {
            try {
               boolean connected = NetClient.connect(NetClient.this, host, port);
               if (!connected && DebugFlags.enabled) {
                  Log.d("Nxt", "Connect failed");
               }

               if (NetClient.this.connectEvent != null) {
                  NetClient.this.eventListener.OnEvent(NetClient.this.connectEvent + "(" + connected + ")");
               }
            } catch (Exception e) {
               NetClient.this.eventListener.OnError("Connect failed: " + e);
            }

         }
      })).start();
      return true;
   }

   /**
    * Stops every loop through running and closes the stream link and both datagram sockets. Only
    * the constructor assigns comms, so after this the stream methods on this object no longer have
    * a link.
    */
   public void disconnect() {
      try {
         this.running = false;
         if (this.comms != null) {
            this.comms.Close();
            this.comms = null;
         }

         if (this.receiveSocket != null) {
            this.receiveSocket.close();
            this.receiveSocket = null;
         }

         if (this.sendSocket != null) {
            this.sendSocket.close();
            this.sendSocket = null;
         }
      } catch (Exception e) {
         this.eventListener.OnError("Disconnect failed: " + e);
      }

   }

   /**
    * Shows a progress notification, listens for Cancel and Retry broadcasts, then receives one
    * length-prefixed file into path on a new thread. downloadEvent gets the byte count on success,
    * -1 after a user cancel and 0 after any other failure, and the link is disconnected in every
    * outcome.
    */
   public void downloadFile(final String path) {
      this.appContext = this.context.getApplicationContext();
      this.notificationManager = (NotificationManager)this.appContext.getSystemService("notification");
      int icon = R.drawable.icon;
      CharSequence tickerText = "Downloading...";
      long when = System.currentTimeMillis();
      final Notification notification = new Notification(icon, tickerText, when);
      Intent intent = new Intent(this.context, NotifyClickAct.class);
      // Using the incremented ID as the action keeps each download's PendingIntent distinct, since
      // PendingIntent matching compares intent actions.
      intent.setAction("" + ++notificationId);
      PendingIntent contentIntent = PendingIntent.getActivity(this.context, 0, intent, 0);
      IntentFilter intentFilter = new IntentFilter("Cancel");
      // One receiver is registered for both actions; it acts only on Cancel.
      this.context.registerReceiver(this.cancelReceiver, intentFilter);
      intentFilter = new IntentFilter("Retry");
      this.context.registerReceiver(this.cancelReceiver, intentFilter);
      notification.contentView = new RemoteViews(this.appContext.getPackageName(), R.layout.download);
      notification.contentIntent = contentIntent;
      notification.contentView.setImageViewResource(R.id.status_icon, R.drawable.icon);
      notification.contentView.setTextViewText(R.id.status_text, path);
      notification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);
      this.notificationManager.notify(notificationId, notification);
      if (DebugFlags.enabled) {
         Log.d("Nxt", "DownloadFile:   id = " + notificationId);
      }

      final int id = notificationId;
      final NetClient client = this;
      (new Thread(new Runnable() {
         @Override
         public void run() {
            try {
               // receiveFile returns 0 both on failure and on cancel, so zero is turned into an
               // exception to reach the catch path, where cancelState tells the two apart.
               int bytesRead = NetClient.this.receiveFile(path, notification);
               if (bytesRead == 0) {
                  throw new RuntimeException("Zero bytes read");
               }

               if (NetClient.this.downloadEvent != null) {
                  NetClient.this.eventListener.OnEvent(NetClient.this.downloadEvent + "(" + bytesRead + ")");
               }

               NetClient.this.unregisterCancelReceiver();
               client.disconnect();
            } catch (Exception e) {
               Log.e("Nxt", "File download failed: ", e);
               NetClient.this.notificationManager.cancel(id);
               NetClient.this.unregisterCancelReceiver();
               client.disconnect();
               if (NetClient.this.downloadEvent != null) {
                  if (NetClient.this.cancelState == 1) {
                     NetClient.this.eventListener.OnEvent(NetClient.this.downloadEvent + "(-1)");
                  } else {
                     NetClient.this.eventListener.OnEvent(NetClient.this.downloadEvent + "(0)");
                  }
               }
            }

         }
      })).start();
   }

   /**
    * Computes the subnet broadcast address from the Wi-Fi DHCP lease; it needs wifiManager, which
    * only the UDP bearer sets, and returns null when anything fails.
    */
   public String getBroadcastAddress() {
      String address = null;

      try {
         DhcpInfo info = this.wifiManager.getDhcpInfo();
         if (info == null) {
            if (DebugFlags.enabled) {
               Log.d("Nxt", "Could not get dhcp info");
            }

            return null;
         }

         int broadcast = info.ipAddress & info.netmask | ~info.netmask;
         byte[] quads = new byte[4];

         for(int k = 0; k < 4; ++k) {
            quads[k] = (byte)(broadcast >> k * 8 & 255);
         }

         address = InetAddress.getByAddress(quads).getHostAddress();
      } catch (Exception e) {
         Log.e("Nxt", "Could not get broadcast address", e);
      }

      return address;
   }

   /**
    * Maps a size tag such as "8k" anywhere in the string to bytes, defaulting to 32768 when no tag
    * is found, including for the empty string. "32k" contains "2k" and "64k" contains "4k", hence
    * the exclusions; "hex 16k" gives 16384.
    */
   public final int parseBufferSize(String spec) {
      spec = spec.toLowerCase();
      if (spec != null) {
         if (spec.contains("1k")) {
            return 1024;
         }

         if (spec.contains("2k") && !spec.contains("32k")) {
            return 2048;
         }

         if (spec.contains("4k") && !spec.contains("64k")) {
            return 4096;
         }

         if (spec.contains("8k")) {
            return 8192;
         }

         if (spec.contains("16k")) {
            return 16384;
         }

         if (spec.contains("32k")) {
            return 32768;
         }

         if (spec.contains("64k")) {
            return 65536;
         }
      }

      return 32768;
   }

   /**
    * Reads a 4-byte little-endian length, then that many bytes in 10240-byte chunks into path +
    * "_tmp", renaming it over path only when complete. Returns the byte count, or 0 on failure or
    * cancel after deleting the temp file. The caller's link timeout is saved, replaced by 10
    * seconds and restored on every exit.
    */
   public final int receiveFile(String path, Notification notification) {
      if (DebugFlags.enabled) {
         Log.d("Nxt", "Receiving file...");
      }

      this.cancelState = 0;
      this.progress = 0;
      OutputStream stream = null;
      float timeout = this.comms.GetTimeout();
      this.comms.SetTimeout(10.0F);
      String tmpPath = path + "_tmp";
      File tmpFile = new File(tmpPath);
      if (tmpFile.exists()) {
         tmpFile.delete();
      }

      if (DebugFlags.enabled) {
         Log.d("Nxt", "Opening file\r\n");
      }

      try {
         tmpFile.createNewFile();
      } catch (Exception e) {
         this.eventListener.OnError("Can't create file " + tmpPath + " : " + e);
         this.comms.SetTimeout(timeout);
         return 0;
      }

      try {
         byte headerSize = 4;
         byte[] sizeBytes = new byte[headerSize];
         this.comms.Receive(sizeBytes, headerSize);
         int messageSize = sizeBytes[0] & 255 | (sizeBytes[1] & 255) << 8 | (sizeBytes[2] & 255) << 16 | (sizeBytes[3] & 255) << 24;
         if (DebugFlags.enabled) {
            Log.d("Nxt", "MsgSize=" + messageSize);
         }

         // Files above 102400000 bytes are refused before any file stream is opened, and the empty
         // temp file is deleted.
         if (messageSize > 102400000) {
            if (DebugFlags.enabled) {
               Log.d("Nxt", "INVALID MESSAGE SIZE");
            }

            this.comms.SetTimeout(timeout);
            tmpFile.delete();
            return 0;
         }

         stream = new FileOutputStream(tmpFile);
         int totalBytes = 0;
         int remaining = messageSize;

         // cancelState is checked once per chunk, so a cancel takes effect after the current
         // Receive returns.
         while(this.cancelState == 0) {
            int chunkSize = Math.min(10240, remaining);
            byte[] data = new byte[10240];
            this.comms.Receive(data, chunkSize);
            totalBytes += chunkSize;
            remaining -= chunkSize;
            // The long cast keeps totalBytes * 100 from overflowing int for files over about 21
            // MB. Example: 25000 bytes arrive as 10240, 10240 and 4520, giving 40, 81 and 100
            // percent. A zero length divides by zero here and ends in the catch path with 0.
            this.progress = (int)((long)totalBytes * 100 / messageSize);
            if (DebugFlags.enabled) {
               Log.d("Nxt", "Progress = " + this.progress + "%");
            }

            if (notification != null) {
               this.updateProgress(notification, this.progress, path);
            }

            stream.write(data, 0, chunkSize);
            if (totalBytes >= messageSize) {
               if (DebugFlags.enabled) {
                  Log.d("Nxt", "END OF MESSAGE.\r\n");
               }

               if (DebugFlags.enabled) {
                  Log.d("Nxt", "Closing file.\r\n");
               }

               stream.flush();
               stream.close();
               // An existing file at path is replaced only now; until completion it is left
               // untouched.
               File file = new File(path);
               if (file.exists()) {
                  file.delete();
               }

               tmpFile.renameTo(file);
               this.progress = 100;
               this.comms.SetTimeout(timeout);
               return totalBytes;
            }

            Thread.sleep(1L);
         }

         if (DebugFlags.enabled) {
            Log.d("Nxt", "Download cancelled");
         }
      } catch (Exception e) {
         this.eventListener.OnError("Can't download file " + path + " : " + e);
      }

      // Cancelled or failed: remove the partial file
      try {
         if (DebugFlags.enabled) {
            Log.d("Nxt", "Closing and deleting file");
         }

         if (stream != null) {
            stream.close();
         }

         tmpFile.delete();
      } catch (Exception e) {
      }

      this.comms.SetTimeout(timeout);
      return 0;
   }

   /**
    * Returns false after an OnError report whenever comms throws, which includes comms being null
    * after disconnect or for the UDP bearer.
    */
   public boolean isConnected() {
      boolean isConnected = false;

      try {
         isConnected = this.comms.IsConnected();
      } catch (Exception e) {
         this.eventListener.OnError("IsConnected failed: " + e);
      }

      return isConnected;
   }

   /**
    * Same pattern as isConnected, for the link's enabled state.
    */
   public boolean isEnabled() {
      boolean isEnabled = false;

      try {
         isEnabled = this.comms.IsEnabled();
      } catch (Exception e) {
         this.eventListener.OnError("IsEnabled failed: " + e);
      }

      return isEnabled;
   }

   /**
    * Formats whatever one Receive call returns as script literal text: hex gives a quoted string
    * like "0B,FF", otherwise an array literal like [0xb,0xff]. Returns null on a negative count or
    * an error.
    */
   public String receiveBytes(String format) {
      String result = null;

      try {
         boolean isHex = format.toLowerCase().contains("hex");
         byte[] buffer = new byte[65536];
         int bytesRead = this.comms.Receive(buffer);
         if (bytesRead < 0) {
            return null;
         }

         StringBuilder sb = new StringBuilder("");

         for(int idx = 0; idx < bytesRead; ++idx) {
            byte b = buffer[idx];
            if (idx > 0) {
               sb.append(",");
            }

            sb.append(isHex ? String.format("%02X", (int)b & 255) : "0x" + Integer.toHexString((int)b & 255));
         }

         result = isHex ? "\"" + sb.toString() + "\"" : "[" + sb.toString() + "]";
      } catch (Exception e) {
         this.eventListener.OnError("ReceiveBytes failed: " + e);
      }

      return result;
   }

   /**
    * Binds receiveSocket to port on first use; port and bufferSize are ignored while it stays
    * open, and receiveDatagramBytes shares the same socket and packet. The OS receive buffer is
    * ten times the packet buffer, e.g. 327680 bytes for the default 32768. A timeout returns null
    * and keeps the socket; any other error closes it so the next call binds again.
    */
   public String receiveDatagram(String charset, int port, int timeout, String bufferSize) {
      try {
         if (this.receiveSocket == null) {
            this.receiveSocket = new DatagramSocket(port);
            this.receiveSocket.setReceiveBufferSize(this.parseBufferSize(bufferSize) * 10);
            this.receiveBuffer = new byte[this.parseBufferSize(bufferSize)];
            this.receivePacket = new DatagramPacket(this.receiveBuffer, this.receiveBuffer.length);
         }

         this.receiveSocket.setSoTimeout(timeout);
         this.receiveSocket.receive(this.receivePacket);
         // getLength is the size of this datagram, so leftover bytes in the reused buffer from a
         // longer earlier one are excluded.
         return new String(this.receivePacket.getData(), 0, this.receivePacket.getLength(), charset);
      } catch (SocketTimeoutException e) {
         return null;
      } catch (Exception e) {
         Log.e("Nxt", "Datagram receive failed", e);
         if (this.receiveSocket != null) {
            this.receiveSocket.close();
         }
         this.receiveSocket = null;
      }

      return null;
   }

   public byte[] receiveDatagramBytes(int port, int timeout, String bufferSize) {
      try {
         if (this.receiveSocket == null) {
            this.receiveSocket = new DatagramSocket(port);
            this.receiveSocket.setReceiveBufferSize(this.parseBufferSize(bufferSize) * 10);
            this.receiveBuffer = new byte[this.parseBufferSize(bufferSize)];
            this.receivePacket = new DatagramPacket(this.receiveBuffer, this.receiveBuffer.length);
         }

         this.receiveSocket.setSoTimeout(timeout);
         this.receiveSocket.receive(this.receivePacket);
         // Copies out the received part because receiveBuffer is overwritten by the next receive.
         return Arrays.copyOf(this.receivePacket.getData(), this.receivePacket.getLength());
      } catch (SocketTimeoutException e) {
         return null;
      } catch (Exception e) {
         Log.e("Nxt", "Datagram receive failed", e);
         if (this.receiveSocket != null) {
            this.receiveSocket.close();
         }
         this.receiveSocket = null;
      }

      return null;
   }

   /**
    * Listens for datagrams on a new thread until running is cleared and fires receiveEvent with
    * the Base64 text and the sender's address. The 3000 ms timeout lets the loop recheck running
    * at least that often, and errors are reported without ending the loop.
    */
   public void autoReceiveDatagram(final String charset, final int port, final String bufferSize) {
      this.running = true;
      final NetClient client = this;
      (new Thread(new Runnable() {
         @Override
         public void run() {
            while(NetClient.this.running) {
               try {
                  String text = NetClient.this.receiveDatagram(charset, port, 3000, bufferSize);
                  if (text != null && client.receiveEvent != null) {
                     if (DebugFlags.enabled) {
                        Log.d("Nxt", "Got data");
                     }

                     String encoded;
                     // Text decoded with charset is re-encoded with the platform default charset,
                     // so atob on the script side yields that charset's bytes.
                     encoded = android.util.Base64.encodeToString(text.getBytes(), android.util.Base64.NO_WRAP);
                     String host = "0.0.0.0";

                     InetAddress addr = NetClient.this.receivePacket.getAddress();
                     if (addr != null) {
                        host = addr.getHostAddress();
                     }

                     client.eventListener.OnEvent(client.receiveEvent + "(" + "atob(\\\"" + encoded + "\\\")" + ",\\\"" + host + "\\\"" + ")" , true);
                  }
               } catch (Exception e) {
                  client.eventListener.OnError("AutoReceiveDatagram failed: " + e);
               }
            }

         }
      })).start();
   }

   /**
    * With wait, blocks and returns the byte count with no event; without it, returns 0 at once and
    * reports the count through downloadEvent from a new thread. Unlike downloadFile, no
    * notification is shown and the link stays open afterwards.
    */
   public int receiveFileWait(final String path, boolean wait) {
      if (DebugFlags.enabled) {
         Log.d("Nxt", "ReceiveFile( wait=" + wait + ")");
      }

      int bytesRead = 0;
      if (wait) {
         bytesRead = this.receiveFile(path, null);
         if (bytesRead == 0 && DebugFlags.enabled) {
            Log.d("Nxt", "Zero bytes read");
         }
      } else {
         (new Thread(new Runnable() {
            @Override
            public void run() {
               try {
                  int bytesRead = NetClient.this.receiveFile(path, null);
                  if (bytesRead == 0 && DebugFlags.enabled) {
                     Log.d("Nxt", "Zero bytes read");
                  }

                  if (NetClient.this.downloadEvent != null) {
                     NetClient.this.eventListener.OnEvent(NetClient.this.downloadEvent + "(" + bytesRead + ")");
                  }
               } catch (Exception e) {
                  Log.e("Nxt", "File download failed: ", e);
                  if (NetClient.this.downloadEvent != null) {
                     if (NetClient.this.cancelState == 1) {
                        NetClient.this.eventListener.OnEvent(NetClient.this.downloadEvent + "(-1)");
                     } else {
                        NetClient.this.eventListener.OnEvent(NetClient.this.downloadEvent + "(0)");
                     }
                  }
               }

            }
         })).start();
      }

      return bytesRead;
   }

   /**
    * One Receive call, up to 65536 bytes, decoded with charset; no length header is read even when
    * lengthPrefixed is set, which is what receiveTextFrom handles.
    */
   public String receiveText(String charset) {
      try {
         byte[] buffer = new byte[65536];
         int length = this.comms.Receive(buffer);
         if (length > -1) {
            return new String(buffer, 0, length, charset);
         }
      } catch (Exception e) {
         this.eventListener.OnError("ReceiveText failed: " + e);
      }

      return null;
   }

   /**
    * Rebuilds image frames from UDP packets on a new thread and hands each finished frame to
    * imageView. Each packet starts with an 8-byte header: packet number and packet count as
    * little-endian 16-bit values, then four single-byte fields; the payload after it is appended
    * to videoBuffer.
    */
   public void receiveVideo(final int port, final ImageViewIF imageView) {
      this.running = true;
      if (this.videoBuffer == null) {
         this.videoBuffer = new byte[2764808];
      }

      final NetClient client = this;
      (new Thread(new Runnable() {
         @Override
         public void run() {
            while(NetClient.this.running) {
               try {
                  byte[] data = NetClient.this.receiveDatagramBytes(port, 3000, "");
                  if (data != null) {
                     int packetNum = (data[0] & 255) + ((data[1] & 255) << 8);
                     int packetCount = (data[2] & 255) + ((data[3] & 255) << 8);
                     byte flag = data[4];
                     byte width = data[5];
                     byte height = data[6];
                     byte quality = data[7];
                     int dataSize = data.length - 8;
                     // Packet 0 starts a new frame; payloads are appended in arrival order rather
                     // than placed by packet number.
                     if (packetNum == 0) {
                        NetClient.this.videoPacketCount = 0;
                        NetClient.this.videoOffset = 0;
                     }

                     System.arraycopy(data, 8, NetClient.this.videoBuffer, NetClient.this.videoOffset, dataSize);
                     NetClient.this.videoOffset += dataSize;
                     ++NetClient.this.videoPacketCount;
                     // A frame is decoded when the last-numbered packet arrives: with a count of 3
                     // that is packet 2, even if fewer than 3 were counted, which only logs a
                     // warning.
                     if (packetNum >= packetCount - 1) {
                        if (NetClient.this.videoPacketCount < packetCount && DebugFlags.enabled) {
                           Log.i("Nxt", "WARNING: Only " + NetClient.this.videoPacketCount + " of " + packetCount + " packets received!");
                        }

                        Bitmap bmp = BitmapFactory.decodeByteArray(NetClient.this.videoBuffer, 0, NetClient.this.videoOffset);
                        imageView.setPixelData(bmp);
                        // recycle frees the pixels right after setPixelData returns, so nothing
                        // may keep this Bitmap past that call.
                        bmp.recycle();
                     }
                  }
               } catch (Exception e) {
                  client.eventListener.OnError("ReceiveVideo failed: " + e);
               }
            }

         }
      })).start();
   }

   /**
    * Parses a comma list, as hex digits without prefix when format contains "hex" and decimal
    * otherwise, and sends it as one buffer. The byte cast keeps the low 8 bits, so "255" sends
    * 0xFF and "300" sends 0x2C; bad input goes to OnError and nothing is sent.
    */
   public void sendBytes(String text, String format) {
      try {
         boolean isHex = format.toLowerCase().contains("hex");
         String[] vals = text.split(",");
         byte[] buffer = new byte[vals.length];

         for(int i = 0; i < vals.length; ++i) {
            buffer[i] = (byte)Integer.parseInt(vals[i], isHex ? 16 : 10);
         }

         this.comms.Send(buffer, true);
      } catch (Exception e) {
         this.eventListener.OnError("SendBytes failed: " + e);
      }

   }

   /**
    * In hex or int data mode the text is a comma number list as in sendBytes; otherwise it is
    * encoded with charset, or the platform default when null. No length header is added, and
    * encoding errors reach the caller instead of OnError.
    */
   public void sendText(String text, String charset) throws UnsupportedEncodingException {
      byte[] bytes;
      if (this.hexMode || this.intMode) {
         String[] vals = text.split(",");
         bytes = new byte[vals.length];

         for(int i = 0; i < vals.length; ++i) {
            bytes[i] = (byte)Integer.parseInt(vals[i], this.hexMode ? 16 : 10);
         }

         this.comms.Send(bytes, true);
         return;
      }

      if (charset == null) {
         bytes = text.getBytes();
      } else {
         bytes = text.getBytes(charset);
      }

      this.comms.Send(bytes, true);
   }

   /**
    * Sends one datagram, reusing the socket and packet while host and port stay the same.
    * bufferSize doubles as an options string: "hex" or "bytes" makes bytes a comma number list,
    * and a size tag sets the send buffer to ten times parseBufferSize. An empty charset means the
    * platform default, and errors are thrown to the caller.
    */
   public void sendDatagram(String bytes, String charset, String host, int port, String bufferSize) throws IOException {
      String params = bufferSize.toLowerCase();
      if (this.sendSocket == null || !host.equals(this.lastHost) || port != this.lastPort) {
         if (this.sendSocket != null) {
            this.sendSocket.close();
         }
         this.sendSocket = new DatagramSocket();
         if (host.indexOf(".255") > -1) {
            this.sendSocket.setBroadcast(true);
         }

         this.sendSocket.setSendBufferSize(this.parseBufferSize(params) * 10);
         this.sendPacket = new DatagramPacket(new byte[1], 1, InetAddress.getByName(host), port);
         this.lastHost = host;
         this.lastPort = port;
      }

      if (params.contains("hex") || params.contains("bytes")) {
         boolean isHex = params.contains("hex");
         String[] values = bytes.split(",");
         byte[] byteArray = new byte[values.length];

         for(int i = 0; i < values.length; ++i) {
            byteArray[i] = (byte)Integer.parseInt(values[i], isHex ? 16 : 10);
         }

         this.sendPacket.setData(byteArray, 0, byteArray.length);
      } else {
         byte[] data;
         if ("".equals(charset)) {
            data = bytes.getBytes();
         } else {
            data = bytes.getBytes(charset);
         }

         this.sendPacket.setData(data, 0, data.length);
      }

      this.sendSocket.send(this.sendPacket);
   }

   /**
    * Sends text on the stream link, with a 4-byte little-endian length header when lengthPrefixed,
    * matching what receiveTextFrom reads; an empty charset means the platform default.
    */
   public void sendData(String data, String charset) {
      try {
         byte sendBuffer[];
         if (this.lengthPrefixed) {
            byte[] buffer = new byte[4];
            byte[] bytes;
            if ("".equals(charset)) {
               bytes = data.getBytes();
            } else {
               bytes = data.getBytes(charset);
            }

            // Little-endian length prefix
            buffer[0] = (byte)bytes.length;
            // For a 300-byte body the header is 2C 01 00 00.
            buffer[1] = (byte)(bytes.length >> 8);
            buffer[2] = (byte)(bytes.length >> 16);
            buffer[3] = (byte)(bytes.length >> 24);
            sendBuffer = new byte[bytes.length + 4];
            System.arraycopy(buffer, 0, sendBuffer, 0, buffer.length);
            System.arraycopy(bytes, 0, sendBuffer, buffer.length, bytes.length);
         } else {
            if ("".equals(charset)) {
               sendBuffer = data.getBytes();
            } else {
               sendBuffer = data.getBytes(charset);
            }
         }

         this.comms.Send(sendBuffer, true);
      } catch (Exception e) {
         this.eventListener.OnError("SendData failed: " + e);
      }

   }

   /**
    * Sets exactly one of hex, int or text mode, with text for any other string, and marks framing
    * configured so autoReceive switches to byte-by-byte delivery.
    */
   public void setDataMode(String mode) {
      mode = mode.toLowerCase(Locale.ROOT);
      this.intMode = false;
      this.textMode = false;
      this.hexMode = false;
      if (mode.indexOf("hex") > -1) {
         this.hexMode = true;
      } else if (mode.indexOf("int") > -1) {
         this.intMode = true;
      } else {
         this.textMode = true;
      }

      this.framingConfigured = true;
   }

   public void setReserved(String dst) {
   }

   /**
    * Used as a script function name; "(true)" or "(false)" is appended after each connect attempt.
    */
   public void setConnectEvent(String event) {
      this.connectEvent = event;
   }

   /**
    * Receives the byte count, -1 for a user cancel or 0 for a failure.
    */
   public void setDownloadEvent(String event) {
      this.downloadEvent = event;
   }

   /**
    * Receives the Base64 payload wrapped in atob, plus the sender address for datagrams.
    */
   public void setReceiveEvent(String event) {
      this.receiveEvent = event;
   }

   /**
    * Handles the notification's Cancel broadcast: dismisses the notification, unregisters itself,
    * sets cancelState to 1 so receiveFile stops after its current chunk, and disconnects. Retry
    * broadcasts reach it but take no action.
    */
   public final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (DebugFlags.enabled) {
            Log.d("Nxt", "BroadcastReceiver:  NetClientIF Action = > " + action);
         }

         if (action.compareTo("Cancel") == 0) {
            // Defaults to 0 when the extra is absent, which matches no downloadFile notification
            // since those IDs start at 1.
            int id = intent.getIntExtra("notification_id", 0);
            if (DebugFlags.enabled) {
               Log.d("Nxt", "BroadcastReceiver:   id = " + id);
            }

            NetClient.this.notificationManager.cancel(id);
            NetClient.this.context.unregisterReceiver(NetClient.this.cancelReceiver);
            NetClient.this.cancelState = 1;
            NetClient.this.disconnect();
         }

      }
   };
}
