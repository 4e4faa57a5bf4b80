/*
 * Runnable that makes one Bluetooth connection attempt to address through the owner's bluetooth
 * object and marks the owner as connecting during the call. It then reports the outcome to the
 * owner's event sink.
 */
package unnamed;

import android.util.Log;

import com.lanrino.ioioscript.IEvent;

public class BluetoothConnector implements Runnable {

  public final BrickController owner;
  public final String address;

   @Override
   public void run() {

     try {
       if (DebugFlags.enabled) {
         Log.d("Nxt", "Connecting bluetooth...");
       }

       // connecting is true only while connect() runs.
       this.owner.connecting = true;
       boolean success = this.owner.bluetooth.connect(this.address, 0);
       this.owner.connecting = false;

       if (!success && DebugFlags.enabled) {
         Log.d("Nxt", "Connect failed");
       }

       if (this.owner.onConnectCallback != null) {
         // The event text calls the callback name with the boolean result and _map[\"deviceId\"],
         // with the quotes backslash-escaped. No event is sent when the owner has no callback.
         this.owner.events.OnEvent(this.owner.onConnectCallback + "(" + success + ",_map[\\\"" + this.owner.deviceId + "\\\"])");
       }
     } catch (Exception ex) {
       // The flag is cleared here as well, because an exception from connect() skips the reset
       // after the call. The failure is sent both as plain text and to the callback as false.
       this.owner.connecting = false;
       IEvent event = this.owner.events;
       event.OnEvent("Connect failed: " + ex);
       if (this.owner.onConnectCallback != null) {
         this.owner.events.OnEvent(this.owner.onConnectCallback + "(false,_map[\\\"" + this.owner.deviceId + "\\\"])");
       }
     }
   }

  public BluetoothConnector(BrickController owner, String address) {
    this.owner = owner;
    this.address = address;
  }
}
