package unnamed;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Second step of PlayStoreBilling.startPurchaseQuery: with the details of the product it starts
 * Google Play's purchase flow, whose result reaches PlayStoreBilling.onPurchasesUpdated. When the
 * product is not found or billing is unavailable, it only logs, and no purchase starts.
 */
public class SkuDetailsCallback implements SkuDetailsResponseListener {
	public final PlayStoreBilling owner;

	public SkuDetailsCallback(PlayStoreBilling owner) {
		this.owner = owner;
	}

	@Override
	public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
		int response = result.getResponseCode();
		if (response != 0 || skuDetailsList == null || skuDetailsList.isEmpty() || !(owner.context instanceof Activity)) {
			if (DebugFlags.enabled) Log.d("Nxt", "IAP product not available, ResponseCode=" + response);
			return;
		}
		BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
		BillingResult launch = owner.billingClient.launchBillingFlow((Activity) owner.context, params);
		if (DebugFlags.enabled) Log.d("Nxt", "IAP purchase flow, ResponseCode=" + launch.getResponseCode());
	}
}
