/*
 * Starts the device picker as soon as it is built: DeviceListActivity is launched for a result
 * under request code 1, with the filter text as its device_filter extra. setSelectedDevice stores
 * a callback name on that same activity.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.lanrino.ioioscript.DeviceListActivity;
import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IOIOScript;

public class DeviceListLauncher implements IBase {
    public IOIOScript activity;

    @Override
    public void SetId(String id) {
    }

    public void setDeviceFilter(String deviceFilter) {
    }

    public void setSelectedDevice(String callbackName) {
        activity.deviceCallbackName = callbackName;
    }

    public DeviceListLauncher(Context context, String filterText) {
        // The context must be an IOIOScript, or this cast throws ClassCastException.
        activity = (IOIOScript)context;
        Intent serverIntent = new Intent(context, DeviceListActivity.class);
        serverIntent.putExtra("device_filter", filterText);
        activity.startActivityForResult(serverIntent, 1);
    }
}
