package unnamed;

import android.content.Context;
import android.net.wifi.WifiManager;

public class NetworkInfo2 {

	/**
	 * The MAC address that the Wi-Fi service reports for this device.
	 */
	public static String getMacAddress(Context ctx) {
		WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}
}
