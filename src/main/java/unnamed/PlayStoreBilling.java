/*
 * Bridges Google Play Billing to a script layer, delivering results as call strings such as
 * name([...]) through eventSink.OnEvent. The constructor builds a BillingClient with this object
 * as its purchase listener and starts the connection. querySkuDetails and queryPurchases report
 * straight to the callback name they are given. startPurchaseQuery instead stores its callback in
 * pendingCallback, which onPurchasesUpdated reads when it acknowledges a purchase and reports its
 * fields. queryPurchases also rebuilds the static product lists, saves one of them as a preference
 * and may set ChromeClient.premium.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.lanrino.ioioscript.ChromeClient;
import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;

import java.util.ArrayList;
import java.util.List;

public class PlayStoreBilling implements IBase, PurchasesUpdatedListener{

	public Context context;
	public BillingClient billingClient;
	
	public IEvent eventSink;
	/**
	 * Set only by startPurchaseQuery and read by onPurchasesUpdated. The parameters with the same
	 * name in querySkuDetails and queryPurchases shadow this field and never change it.
	 */
	public String pendingCallback;
	
	/**
	 * Comma-separated product ids shared by all instances; queryPurchases clears and rebuilds them
	 * on each response.
	 */
	public static volatile String purchasedProducts = "";
	public static volatile String subscribedProducts = "";
	
	public String id;
	
	@Override
	public void SetId(String id)
	{
		this.id = id;
	}
	
	public PlayStoreBilling (Context context, IEvent eventSink)
	{
		if (DebugFlags.enabled) Log.d("Nxt", "Creating PlayStore object");
		this.context = context;
		
		this.eventSink = eventSink;
		
		// This check runs after the fields are set but before any billing client is built, so a
		// null context ends construction without a connection attempt.
		if (context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        
		// Create billing client and start connection. Where no Play Store billing service can be
		// bound, the library reports BILLING_UNAVAILABLE to the setup listener and later calls
		// answer SERVICE_DISCONNECTED, so nothing is purchased.
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        PlayStoreSetupListener listener = new PlayStoreSetupListener(this);
        billingClient.startConnection(listener);
	}

 /**
  * Looks up details for a comma-separated id list, trimming each id, so "a, b" becomes a and b.
  * Any type string containing "subs", in any case, queries subscriptions. Everything else queries
  * one-time products, and the two branches differ only in that type.
  */
 public void querySkuDetails(String item, String pendingCallback, String subsOrInapp)
{
	
	
	List<String> skuList = new ArrayList<> ();
	String[] skus = item.split(",");
	for (int i = 0; i < skus.length; i++) skuList.add(skus[i].trim());
	
	if(DebugFlags.enabled) Log.d("Nxt", "Querying Google Play for " + item);
	if (subsOrInapp.toLowerCase().contains("subs"))
	{
		List<String> skuList2 = new ArrayList<>(skuList);
	    
	    SkuDetailsParams params = SkuDetailsParams.newBuilder().setType("subs").setSkusList(skuList2).build();
	    
	    this.billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener()
	    {
	        @Override
	        public void onSkuDetailsResponse(BillingResult responseCode, List<com.android.billingclient.api.SkuDetails> skuDetailsList)
	        {
	            // Each entry is ByteCodec-encoded and joined inside brackets. An empty list, or none
	            // at all (the library's answer when billing is unavailable), sends "([])". With no
	            // callback name, nothing is sent.
	            String json = "";
				if (skuDetailsList != null) for (SkuDetails details : skuDetailsList)
				{
					if (json.length() > 0) json += ",";
	                json += ByteCodec.encode (details.getOriginalJson());
				 }
	            
	            // For callback onSkus and two entries e1 and e2, this sends onSkus([e1,e2]).
	            if (pendingCallback != null) eventSink.OnEvent(pendingCallback + "([" + json + "])");
	        }
	    });
	    
        
	}
	else
	{
		List<String> skuList2 = new ArrayList<>(skuList);
        
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType("inapp").setSkusList(skuList2).build();
        
        this.billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener()
        {
            @Override
            public void onSkuDetailsResponse(BillingResult responseCode, List<SkuDetails> skuDetailsList)
            {
                // Same encoding and callback format as the subscription branch above.
                String json = "";
				if (skuDetailsList != null) for (SkuDetails details : skuDetailsList)
				{
					if (json.length() > 0) json += ",";
	                json += ByteCodec.encode (details.getOriginalJson());
				 }
                
                if (pendingCallback != null) eventSink.OnEvent(pendingCallback + "([" + json + "])");
            }
        });
    }
}

/**
 * Reports the user's purchases of one type to the given callback and refreshes the shared product
 * lists. The type is chosen by the same "subs" test as in querySkuDetails.
 */
public void queryPurchases(String pendingCallback, String subsOrInapp) {
    if (DebugFlags.enabled) Log.d("Nxt", "Querying Google Play for user purchases");
    String skuType = "subs";
    if (!subsOrInapp.toLowerCase().contains("subs")) skuType = "inapp";
    PurchasesResponseListener listener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult responseCode, List<Purchase> list) {
        	try
        	{
	            String skuID = "";
	            // Both shared lists are emptied on each response, but only the one for the queried
	            // type is refilled below.
	            subscribedProducts = "";
	            purchasedProducts = "";
	            
	            // A null list, or a purchase with an empty SKU list, throws here. The exception is
	            // caught and logged below, and no callback is sent.
	            for (int i = 0; i < list.size(); i++)
	            {
		            Purchase purchaseData = list.get(i);
		            if (DebugFlags.enabled) Log.d("Nxt", "purchaseData = " + purchaseData);
		            // Only the first entry of getSkus() is recorded as the product id.
		            String product_id = purchaseData.getSkus().get(0);
		            if(subsOrInapp.toLowerCase().contains("subs"))
		            {
		            	// The duplicate test is a substring match: with "pro_plus" already listed,
		            	// a later "pro" is not added.
		            	if(!subscribedProducts.contains(product_id))
		            	{
		            		if(subscribedProducts.length() > 0)
		            			subscribedProducts += ",";
		            		subscribedProducts += product_id;
		            	}
		            }
		            else
		            {
			            if(!purchasedProducts.contains(product_id))
		            	{
		            		if(purchasedProducts.length() > 0)
		            			purchasedProducts += ",";
		            		purchasedProducts += product_id;
		            	}
		            }
		            // Unlike the product lists, this keeps one encoded JSON entry per purchase,
		            // repeats included.
		            if(skuID.length() > 0)
		            	skuID += ",";
					skuID += ByteCodec.encode (purchaseData.getOriginalJson());
	            }
	            
	            // The callback is sent before the lists are saved, so a failure while saving is
	            // only logged and does not stop the report.
	            if (pendingCallback != null) eventSink.OnEvent(pendingCallback + "([" + skuID + "])");
	            
	    		// store the new product list
	            if(subsOrInapp.toLowerCase().contains("subs"))
	            {
	            	if (DebugFlags.enabled) Log.d("Nxt", "s_subscribed = " + subscribedProducts);
	            	// Saved under "_Subscriptions" in the "spremote" store; the inapp branch uses
	            	// "_Purchases".
	            	AndroidUtils.setStringPref(context, "_Subscriptions", subscribedProducts, "spremote");
	            	
	            	// Substring test: any listed id containing subs_premium turns premium on, and
	            	// nothing here turns it off.
	            	if(subscribedProducts.contains("subs_premium"))
	        		{
	        			ChromeClient.premium = true;
	        		}
	            }
	            else
	            {
	            	if (DebugFlags.enabled) Log.d("Nxt", "s_purchased = " + purchasedProducts);
	            	AndroidUtils.setStringPref(context, "_Purchases", purchasedProducts, "spremote");
	            }
            
			} catch (Exception e) {
				Log.e("Nxt", "PlayStore query failed!", e);
			}
	    }
    };
    
    // The library calls the listener later, or at once with an empty list and the error (such
    // as SERVICE_DISCONNECTED when billing is unavailable).
    billingClient.queryPurchasesAsync(skuType, listener);
}

/**
 * Unlike querySkuDetails, item is a single id that is trimmed but not split. The callback name is
 * kept in the field for the later purchase result. The details response goes to a
 * SkuDetailsCallback that holds this object.
 */
public void startPurchaseQuery(String item, String pendingCallback, String subsOrInapp)
{
	this.pendingCallback = pendingCallback;
	
	List<String> skuList = new ArrayList<> ();
	String skus = item;
	skuList.add(skus.trim());
	
	if(DebugFlags.enabled) Log.d("Nxt", "Querying Google Play for " + item);
	if (subsOrInapp.toLowerCase().contains("subs"))
	{
		List<String> skuList2 = new ArrayList<>(skuList);
	    
	    SkuDetailsParams params = SkuDetailsParams.newBuilder().setType("subs").setSkusList(skuList2).build();
        
	    SkuDetailsResponseListener listener = new SkuDetailsCallback(this);
	    
        this.billingClient.querySkuDetailsAsync(params, listener);
	}
	else
	{
		List<String> skuList2 = new ArrayList<>(skuList);
        
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType("inapp").setSkusList(skuList2).build();
        
        SkuDetailsResponseListener listener = new SkuDetailsCallback(this);
        
        this.billingClient.querySkuDetailsAsync(params, listener);
    }
}

@Override
public void onPurchasesUpdated(BillingResult responseCode, List<Purchase> purchases)
{
	// Code 0 is BillingResponseCode.OK. Only the first purchase in the list is handled, and any
	// other code is only logged when debugging and sends no callback.
	int response = responseCode.getResponseCode();
	
	if(DebugFlags.enabled) Log.d("Nxt", "Finished IAP, ResponseCode=" + response);
	
	if(response == 0)
	{
		Purchase purchase = purchases.get(0);
		try
		{				
			// All SKUs of the purchase are joined with commas, so a and b give "a,b".
			String SKU = TextUtils.join(",", purchase.getSkus());
			String OrderID = purchase.getOrderId();
			String PackageID = purchase.getPackageName();
			String DeveloperID = purchase.getDeveloperPayload();
			// The same purchase token is used below for acknowledgement.
			String TransactionID = purchase.getPurchaseToken();
			AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener()
	        {
	            @Override public void onAcknowledgePurchaseResponse(BillingResult response)
	            {
	                if (DebugFlags.enabled) Log.d("Nxt", "IAP onAcknowledgePurchaseResponse: " + response.getResponseCode());
	            }
	        };
	        // Every purchase that is not pending goes on to the acknowledgement check.
	        int purchaseState = purchase.getPurchaseState();
	        // Only the PURCHASED state leads to acknowledgement. Any other state, such as PENDING,
	        // skips it but is still reported below.
	        boolean a = purchaseState == Purchase.PurchaseState.PURCHASED ? true : false;
	        if(a) {
                // A purchase that reports itself acknowledged is not acknowledged again.
                if (purchase.isAcknowledged()) {                }
                else {
                	// Purchase retrieved from BillingClient#queryPurchases or your PurchasesUpdatedListener.
            	    String purchaseToken = purchase.getPurchaseToken();
            	        
            	    // Thrown inside the try, so it is caught and logged and the callback below is
            	    // skipped.
            	    if (purchaseToken == null) throw new IllegalArgumentException("Purchase token must be set");
            	    /**
            	     * A parameters object used to acknowledge that a user has been granted entitlement for the
            	     * in-app purchase they made.
            	     */
            	        AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
            	    // The outcome reaches only the listener's debug log.
            	    billingClient.acknowledgePurchase(acknowledgeParams, listener);
                }
            }
	       	// Each value is wrapped in backslash-escaped quotes. For callback done with SKU a and
	       	// order o1, the string starts done(\"a\",\"o1\", followed by the token, payload and
	       	// package name.
	       	if(pendingCallback != null)	
				eventSink.OnEvent(pendingCallback + "(\\\"" + SKU  + "\\\",\\\"" + OrderID + "\\\",\\\"" + 
					TransactionID + "\\\",\\\"" + DeveloperID + "\\\",\\\"" + PackageID + "\\\")");
		}
		catch(Exception e)
        {
			Log.e("Nxt", "Failed to get IAP data", e);
        }
	}
	else
	{
		if(DebugFlags.enabled) Log.d("Nxt", "IAP purchase failed!");
	}
}
}
