package unnamed;

import android.util.Log;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

/**
 * Told by the billing library how PlayStoreBilling's connection setup ended (OK, or for example
 * BILLING_UNAVAILABLE where there is no Play Store) and when the billing service goes away. It
 * logs both; until setup ends with OK the billing calls answer an error and nothing is bought.
 */
public class PlayStoreSetupListener implements BillingClientStateListener {
	public final PlayStoreBilling owner;

	public PlayStoreSetupListener(PlayStoreBilling owner) {
		this.owner = owner;
	}

	@Override
	public void onBillingSetupFinished(BillingResult result) {
		if (DebugFlags.enabled) Log.d("Nxt", "Billing setup finished, ResponseCode=" + result.getResponseCode() + " " + result.getDebugMessage());
	}

	@Override
	public void onBillingServiceDisconnected() {
		if (DebugFlags.enabled) Log.d("Nxt", "Billing service disconnected");
	}
}
